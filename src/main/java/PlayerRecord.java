/*
 * Holds the player's settings and progress, starting from constructor defaults, and stores them as
 * thirteen text records in a MIDP RecordStore. writeRecord appends the fields in the record id
 * order listed on readRecord. readRecord fetches records 1 to 13 and parses them, so the two
 * methods must keep the same order. Both return false instead of throwing when the store or
 * parsing fails.
 */
import javax.microedition.rms.RecordStore;

final class PlayerRecord {

    /**
     * These defaults stand until readRecord succeeds.
     */
    PlayerRecord() {
        light = 1;
        difficulty = 1;
        goldLevel = 0;
        playerName = "PLAYER";
        platinumLevel = 0;
        // runScore and remainingTime are not in the stored records, so they keep these defaults
        // after readRecord.
        runScore = 0;
        sound = 0;
        remainingTime = 0;
        music = 1;
        languageIndex = 0;
        resumeAvailable = false;
        category = 0;
        index = 0;
        score = 0;
        timeBonus = 0;
        System.err.println("AGAIN!!!!");
    }

    /**
     * Record ids: 1 difficulty, 2 goldLevel, 3 light, 4 platinumLevel, 5 sound, 6 music, 7
     * name, 8 resume flag, 9 category, 10 index, 11 score, 12 timeBonus, 13 languageIndex.
     */
    final boolean readRecord(RecordStore recordstore) {
        // All records are fetched before any parsing, so a missing record changes no field. Bad
        // text in a later record leaves earlier fields already updated: non-numeric text in record
        // 9 leaves difficulty through the resume flag read, while category onward keep their old
        // values.
        try {
            byte record1[] = recordstore.getRecord(1);
            byte record2[] = recordstore.getRecord(2);
            byte record3[] = recordstore.getRecord(3);
            byte record4[] = recordstore.getRecord(4);
            byte record5[] = recordstore.getRecord(5);
            byte record6[] = recordstore.getRecord(6);
            byte record7[] = recordstore.getRecord(7);
            byte record8[] = recordstore.getRecord(8);
            byte record9[] = recordstore.getRecord(9);
            byte record10[] = recordstore.getRecord(10);
            byte record11[] = recordstore.getRecord(11);
            byte record12[] = recordstore.getRecord(12);
            byte record13[] = recordstore.getRecord(13);
            difficulty = Integer.parseInt(new String(record1));
            goldLevel = Integer.parseInt(new String(record2));
            platinumLevel = Integer.parseInt(new String(record4));
            light = Integer.parseInt(new String(record3));
            sound = Integer.parseInt(new String(record5));
            music = Integer.parseInt(new String(record6));
            // The name is the only record kept as raw text rather than a number.
            playerName = new String(record7);
            // Only the text "1" sets the flag; "0" or any other number clears it.
            if(Integer.parseInt(new String(record8)) == 1) {
                resumeAvailable = true;
            } else {
                resumeAvailable = false;
            }
            category = Integer.parseInt(new String(record9));
            index = Integer.parseInt(new String(record10));
            score = Integer.parseInt(new String(record11));
            timeBonus = Integer.parseInt(new String(record12));
            languageIndex = Integer.parseInt(new String(record13));
            new StringBuffer().append("Info.readRecord: difficulty = ").append(difficulty).append("; goldlevel = ").append(goldLevel).append("; platinumlevel = ").append(platinumLevel).append("; light = ").append(light).append("; sound = ").append(sound).append("; music = ").append(music).append("; name=").append(playerName).append("; available = ").append(resumeAvailable).append("; category = ").append(category).append("; index = ").append(index).append("; score = ").append(score).append("; timebonus = ").append(timeBonus).toString();
            return true;
        } catch(Exception exception) {
            new StringBuffer().append("Info.readRecord: ").append(exception).toString();
        }
        return false;
    }

    /**
     * The records get ids 1 to 13, which readRecord expects, only in a store that has never held
     * records, since addRecord hands out new ids after earlier ones.
     */
    final boolean writeRecord(RecordStore recordstore) {
        System.err.println(new StringBuffer().append("m_resume_available = ").append(resumeAvailable).toString());
        try {
            String s = Integer.toString(difficulty);
            String s1 = Integer.toString(goldLevel);
            String s2 = Integer.toString(light);
            String s3 = Integer.toString(platinumLevel);
            String s4 = Integer.toString(sound);
            String s5 = Integer.toString(music);
            String s7 = Integer.toString(resumeAvailable ? 1 : 0);
            String s8 = Integer.toString(category);
            String s9 = Integer.toString(index);
            String s10 = Integer.toString(score);
            String s11 = Integer.toString(timeBonus);
            String s12 = Integer.toString(languageIndex);
            // String length serves as byte count because decimal digits and the minus sign are
            // single bytes.
            recordstore.addRecord(s.getBytes(), 0, s.length());
            recordstore.addRecord(s1.getBytes(), 0, s1.length());
            recordstore.addRecord(s2.getBytes(), 0, s2.length());
            recordstore.addRecord(s3.getBytes(), 0, s3.length());
            recordstore.addRecord(s4.getBytes(), 0, s4.length());
            recordstore.addRecord(s5.getBytes(), 0, s5.length());
            // The name uses its byte array length, since characters outside ASCII may encode as
            // more than one byte.
            byte nameBytes[] = playerName.getBytes();
            recordstore.addRecord(nameBytes, 0, nameBytes.length);
            recordstore.addRecord(s7.getBytes(), 0, s7.length());
            recordstore.addRecord(s8.getBytes(), 0, s8.length());
            recordstore.addRecord(s9.getBytes(), 0, s9.length());
            recordstore.addRecord(s10.getBytes(), 0, s10.length());
            recordstore.addRecord(s11.getBytes(), 0, s11.length());
            recordstore.addRecord(s12.getBytes(), 0, s12.length());
            new StringBuffer().append("Info.writeRecord: difficulty = ").append(difficulty).append("; goldlevel = ").append(goldLevel).append("; platinumlevel = ").append(platinumLevel).append("; light = ").append(light).append("; sound = ").append(sound).append("; music = ").append(music).append("; name=").append(playerName).append("; available = ").append(resumeAvailable).append("; category = ").append(category).append("; index = ").append(index).append("; score = ").append(score).append("; timebonus = ").append(timeBonus).toString();
            return true;
        } catch(Exception exception) {
            new StringBuffer().append("Info.writeRecord: ").append(exception).toString();
        }
        return false;
    }

    int difficulty;

    int goldLevel;

    int platinumLevel;

    int runScore;

    int light;

    int sound;

    int music;

    /**
     * Index into GameState.langCodes, read by ScreenConfig.detectLanguage.
     */
    int languageIndex;

    int remainingTime;

    /**
     * Stored in record 8 as 1 or 0.
     */
    boolean resumeAvailable;

    String playerName;

    int category;

    int index;

    int score;

    int timeBonus;
}
