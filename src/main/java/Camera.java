/**
 * The part of the level on screen: a view of the screen's size whose top-left corner (x, y, in
 * pixels) follows a marble and stays within the level. A level narrower or lower than the view
 * is centred.
 */
final class Camera {

    Camera(int viewWidth, int viewHeight, int levelWidth, int levelHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.levelWidth = levelWidth;
        this.levelHeight = levelHeight;
    }

    final void follow(Entity entity) {
        x = clamp((entity.x >> 8) - viewWidth / 2, viewWidth, levelWidth);
        y = clamp((entity.y >> 8) - viewHeight / 2, viewHeight, levelHeight);
    }

    private static int clamp(int pos, int view, int level) {
        if(level <= view) {
            return (level - view) / 2;
        }
        if(pos < 0) {
            return 0;
        }
        if(pos > level - view) {
            return level - view;
        }
        return pos;
    }

    int x;

    int y;

    int viewWidth;

    int viewHeight;

    int levelWidth;

    int levelHeight;
}
