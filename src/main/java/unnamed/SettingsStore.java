/*
 * Keeps settings and per-role win and loss counts as one cached int array, read from the record
 * store on first use and written back whole after each change. load copies out the four settings,
 * save and record change the cached array and then write it, and getRoleInfo formats one role's
 * tally; each goes through read, which touches the store only once.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 游戏设置和每个人物的交战记录，存在一个记录仓库的第一条记录中：
 * 前四个数为设置（先手、让子、难度、声音），之后每个人物两个数（胜、负）。
 */
public final class SettingsStore {
    private static final String STORE_NAME = "chess";
    /**
     * Four settings plus a win and a loss count for each of nine roles, serialized as 88 bytes.
     */
    private static final int SIZE = 4 + 9 * 2;

    private static int[] data;                           //读过的数据，写入时一并更新

    /**
     * 只在第一次读记录仓库，读不到时为全 0
     */
    private static int[] read() {
        if (data != null) {
            return data;
        }
        // data is set before reading, so later calls reuse it and the store is not read again even
        // after a failure.
        data = new int[SIZE];
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                if (store.getNumRecords() > 0) {
                    // Only record 1 is used, matching what write stores.
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    for (int i = 0; i < SIZE; i++) {
                        data[i] = input.readInt();
                    }
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception error) {
            Draw.logError(error);
            // Replaces any partly filled array so a bad record reads as all zeros.
            data = new int[SIZE];
        }
        return data;
    }

    /**
     * 写不成时放弃，游戏照常进行
     */
    private static void write() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            for (int i = 0; i < SIZE; i++) {
                output.writeInt(data[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                // The first write adds the record; later writes overwrite record 1.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, record, 0, record.length);
                } else {
                    store.addRecord(record, 0, record.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception error) {
            Draw.logError(error);
        }
    }

    public static int[] load() {
        int[] settings = new int[4];
        System.arraycopy(read(), 0, settings, 0, 4);
        return settings;
    }

    public static void save(int[] settings) {
        System.arraycopy(settings, 0, read(), 0, 4);
        write();
    }

    /**
     * 人物 role 的交战记录加一胜或一负
     */
    public static void record(int role, boolean won) {
        // Wins sit at 4 + 2 * role and losses right after, e.g. a loss for role 2 is index 9.
        read()[4 + role * 2 + (won ? 0 : 1)]++;
        write();
    }

    public static String getRoleInfo(int role) {
        return "胜 " + read()[4 + role * 2] + " 负 " + read()[5 + role * 2];
    }
}
