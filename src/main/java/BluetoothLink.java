/**
 * Exchanges two-player game messages over a Bluetooth session. startServer or startClient first
 * calls reset to close any open session, then opens a server or client connection with the same
 * service string and 64. poll, processMessage and every send except sendQuit need that session.
 * Outgoing packets share one 16-byte array and hold a type byte (11 for status, 12 for control), a
 * command byte on control packets, big-endian ints from writeInt and a -1 terminator.
 * processMessage parses received packets with readInt into the public remote fields or GameState
 * flags, and handleEvent turns connection events into game state changes.
 */
public final class BluetoothLink {


    public BluetoothLink(GameState game, World world) {
        this.game = game;
        this.world = world;
        // buffer and sendBuffer name this same array, so each send overwrites the last packet; the
        // largest packet, load level, fills indices 0 to 10.
        sendBuffer = new byte[16];
        buffer = sendBuffer;
        serverMode = false;
        closing = false;
    }

    public final void startServer() {
        reset();
        // reset leaves closing true when it closed a session, so it is cleared after reset.
        closing = false;
        session = new BtServerConnection(this, "DD23031979DD23031979DD23031979DD", 64);
        session.open();
        serverMode = true;
    }

    public final void startClient() {
        reset();
        closing = false;
        session = new BtClientConnection(this, "DD23031979DD23031979DD23031979DD", 64);
        session.open();
        serverMode = false;
    }

    public final boolean isServer() {
        return serverMode;
    }

    public final boolean poll() {
        return session.isReady();
    }

    /**
     * Drops the session if one exists and clears the remote player layer, time and score;
     * remoteStep, remoteKeys, difficulty and playerNumber keep their values.
     */
    public final void reset() {
        if(session != null) {
            closing = true;
            session.close();
            session = null;
        }
        world.enemyLayer = null;
        remoteTime = 0;
        remoteScore = 0;
    }

    /**
     * Reads one packet and returns 11 for status, the command byte for commands 23, 24, 25, 26 and
     * 29, and the type byte otherwise. For example, 12, 24, -1 sets game.peerLoaded and returns
     * 24, while 12, 27 returns 12.
     */
    public final int processMessage() {
        int seed = 0;
        receivedData = session.receive();
        byte type;
        switch(type = receivedData[0]) {
            case 11:
                remoteStep = readInt(receivedData, 1);
                remoteKeys = readInt(receivedData, 5);
                return type;

            case 12:
                // second byte holds the command
                byte command;
                switch(command = receivedData[1]) {
                    case 23:
                        game.pendingLevel = receivedData[2];
                        if(receivedData[3] == 1) {
                            game.inGame = true;
                        } else {
                            game.inGame = false;
                        }
                        // Offsets match sendLoadLevel: seed at bytes 4 to 7, difficulty at 8, and
                        // at 9 the number the sender chose for this side, which is 2 when the
                        // sender is first player.
                        seed = readInt(receivedData, 4);
                        difficulty = receivedData[8];
                        playerNumber = receivedData[9];
                        // Seeding with the sender's value keeps both sides' random sequences in
                        // step.
                        Main.setRandomSeed(seed);
                        new StringBuffer().append("BT loadlevel: ").append(game.pendingLevel).append(" seed: ").append(seed).append(" difficulty: ").append(difficulty).append(" empfangen").toString();
                        game.levelPending = true;
                        return command;

                    case 24:
                        game.peerLoaded = true;
                        return command;

                    case 25:
                        return command;

                    case 26:
                        return command;

                    case 29:
                        game.setState("S", 18);
                        return command;
                }
                return type;
        }
        return type;
    }

    /**
     * Layout: 11, step as a big-endian int at bytes 1 to 4, keys at 5 to 8, and -1 at byte 9,
     * which makes 10 bytes.
     */
    public final void sendStatus(int step, int keys) {
        int pos = 0;
        buffer[pos++] = 11;
        pos = writeInt(buffer, pos, step);
        pos = writeInt(buffer, pos, keys);
        buffer[pos] = -1;
        session.send(buffer);
    }

    public final void sendLoadLevel(int index, boolean inGame, int gameDifficulty, boolean firstPlayer) {
        int pos = 0;
        int seed;
        // The low 32 bits of the clock become the seed, applied locally and sent so the peer seeds
        // the same way.
        Main.setRandomSeed(seed = (int) System.currentTimeMillis());
        // packet: type, command, level, resume flag, seed, difficulty, remote player number, terminator
        sendBuffer[pos++] = 12;
        sendBuffer[pos++] = 23;
        sendBuffer[pos++] = (byte) index;
        if(inGame) {
            sendBuffer[pos++] = 1;
        } else {
            sendBuffer[pos++] = 0;
        }
        pos = writeInt(sendBuffer, pos, seed);
        sendBuffer[pos++] = (byte) gameDifficulty;
        if(firstPlayer) {
            sendBuffer[pos++] = 2;
            playerNumber = 1;
        } else {
            sendBuffer[pos++] = 1;
            playerNumber = 2;
        }
        sendBuffer[pos] = -1;
        difficulty = gameDifficulty;
        new StringBuffer().append("Bt sende LoadLevel: ").append(index).append(" seed: ").append(seed).toString();
        session.send(sendBuffer);
    }

    public final void sendAck() {
        sendBuffer[0] = 12;
        sendBuffer[1] = 24;
        sendBuffer[2] = -1;
        session.send(sendBuffer);
    }

    public final void sendPause() {
        sendBuffer[0] = 12;
        sendBuffer[1] = 25;
        sendBuffer[2] = -1;
        session.send(sendBuffer);
    }

    public final void sendResume() {
        sendBuffer[0] = 12;
        sendBuffer[1] = 26;
        sendBuffer[2] = -1;
        session.send(sendBuffer);
    }

    public final void sendQuit() {
        sendBuffer[0] = 12;
        sendBuffer[1] = 29;
        sendBuffer[2] = -1;
        // Only this send checks for a session, so a quit after reset sends nothing; a receiver
        // goes to state 18.
        if(session != null) {
            session.send(sendBuffer);
        }
    }

    /**
     * Writes j big-endian at i to i+3 and returns i+4; 258 gives 0, 0, 1, 2.
     */
    public final int writeInt(byte data[], int i, int j) {
        data[i++] = (byte) (j >> 24);
        data[i++] = (byte) (j >> 16);
        data[i++] = (byte) (j >> 8);
        data[i++] = (byte) j;
        return i;
    }

    public final int readInt(byte data[], int i) {
        // Masks the lower three bytes to undo sign extension, while the top byte's sign becomes
        // the int's sign: -1, -1, -1, -2 gives -2, and 0, 0, 1, 2 gives 258.
        return data[i++] << 24 | (data[i++] << 16 & 0xff0000) | (data[i++] << 8 & 0xff00) | data[i] & 0xff;
    }

    /**
     * Event 0 means the link is up: the master side goes to state 25 and the other side to 19.
     * Every other event goes to 18.
     * After the run the peer may leave first: its close leaves the result (24) and the name entry
     * (5) in place.
     */
    public final void handleEvent(int event) {
        switch(event) {
            case 0:
                if(session.isMaster()) {
                    game.setState("S", 25);
                    return;
                } else {
                    game.setState("S", 19);
                    return;
                }

            case 1:
                if(game.m_state == 24 || game.m_state == 5) {
                    return;
                }
                game.setState("S", 18);
                return;

            default:
                game.setState("S", 18);
                new StringBuffer().append("BT faliure. Error #").append(event).toString();
                return;
        }
    }

    /**
     * Null before a start call and after reset.
     */
    private BtConnection session;

    private byte receivedData[];

    private byte buffer[];

    private byte sendBuffer[];

    private GameState game;

    private World world;

    private boolean serverMode;

    /**
     * True from reset closing a session until the next start call.
     */
    private boolean closing;

    public int remoteStep;

    public int remoteTime;

    public int remoteScore;

    public int difficulty;

    /**
     * 1 or 2 once a load level is sent or received; a sender with firstPlayer keeps 1.
     */
    public int playerNumber;

    public int remoteKeys;
}
