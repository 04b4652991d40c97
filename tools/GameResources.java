import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: blank placeholder art, one flat colour per
 * picture at the size the drawing code clips from, and the packs that GameCanvas reads. A pack is
 * 4 skipped bytes, a count byte, then for each entry a name-length byte, the ISO-8859-1 name, an
 * int size and the bytes. The map packs m.1, m.2 and m.3 hold one map each, and f.d the battle
 * backdrops of the three tilesets. Run from the project's top folder: java tools/GameResources.java
 */
public final class GameResources {
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        write("logo1.png", png(100, 40, 0x3060c0));
        write("logo2.png", png(100, 40, 0xc06030));
        write("c.d", pack(
                "head.png", png(12 * 24, 24, 0xe0b090),
                "magic.png", png(128, 72, 0x80c0ff),
                "role.png", png(4 * 48, 30, 0x2040a0),
                "bk3.png", png(128, 40, 0x806040),
                "main.png", png(82, 90, 0xa03030),
                "1.png", png(140, 62, 0x40a040)));
        write("b.d", pack(
                "1.png", png(160, 32, 0x308030),
                "2.png", png(160, 32, 0xd0c080),
                "3.png", png(160, 32, 0x707090)));
        byte[] backdrop = new Map(8, 10).cells();
        write("f.d", pack("1", backdrop, "2", backdrop, "3", backdrop));
        write("m.1", pack("1", forest()));
        write("m.2", pack("5", desert()));
        write("m.3", pack("8", tower()));
    }

    static final int[] NONE = {};
    static final int[] STAY = {-1, -1, -1};

    /** Map 1: a new game starts at (2, 10), in a pen closed by the wall at x 5 until hero 1 joins. */
    static byte[] forest() throws IOException {
        Map map = Map.world();
        for (int y = 1; y < 23; y++) {
            map.cell(5, y, 1, 1, 0);
        }
        map.npc(3, 11);
        map.npc(1, 11);
        map.npc(1, 9);
        map.npc(2, 8);
        map.npc(4, 8);
        map.pool(2, 10, 3, 4);
        map.event(0, 1, 0, 1, new int[]{188, 0}, new int[]{188, 1},
                new Object[]{"\u8fd9\u7247\u68ee\u6797\u91cc\u5230\u5904\u662f\u602a\u7269\uff0c\u8981\u5c0f\u5fc3\u3002", 0},
                NONE, NONE, STAY, null, -1);
        map.event(0, 2, 3, 11, new int[]{1, 0}, new int[]{1, 1},
                new Object[]{"\u62ff\u4e0a\u8fd9\u4e9b\u4e1c\u897f\u8def\u4e0a\u7528\u3002", 3},
                new int[]{1001, 2, 1010, 1, 1040, 1, 1099, 100}, NONE, STAY, null, -1);
        map.event(0, 3, 3, 11, new int[]{1, 1}, NONE,
                new Object[]{"\u8def\u4e0a\u5c0f\u5fc3\u3002", 3}, NONE, NONE, STAY, null, -1);
        map.event(0, 4, 1, 9, NONE, NONE, new Object[0],
                new int[]{1068, 1, 1068, 3, 1068, 11, 1068, 20, 1068, 30}, NONE, STAY, null, -1);
        map.event(0, 5, 4, 8, new int[]{3, 0}, new int[]{3, 1},
                new Object[]{"\u6211\u548c\u4f60\u4e00\u8d77\u8d70\u5427\u3002", 2},
                new int[]{1069, 1}, new int[]{0, 5, 9, -1, 0}, STAY, null, -1);
        map.event(0, 6, 1, 11, NONE, NONE,
                new Object[]{"\u597d\u597d\u4f11\u606f\u4e00\u4e0b\u3002", 4}, new int[]{1069, 88}, NONE, STAY, null, -1);
        map.event(1, 7, 8, 8, new int[]{2, 0}, new int[]{2, 1},
                new Object[]{"\u6709\u602a\u7269\u6321\u8def\uff01", 0}, NONE, NONE, STAY, new int[]{5, 6, -1}, -1);
        map.event(0, 8, 2, 8, NONE, NONE,
                new Object[]{"\u68ee\u6797\u6df1\u5904\u7684\u602a\u7269\u53d8\u5f3a\u4e86\u3002", 5},
                new int[]{2000, 5, 2001, 6, 2002, 7, 2010, 3, 2011, 20}, NONE, STAY, null, -1);
        map.event(1, 9, 8, 10, NONE, NONE, new Object[0], NONE, NONE, new int[]{5, 2, 10}, null, -1);
        return map.bytes();
    }

    /** Map 5: reached from map 1 at (2, 10). */
    static byte[] desert() throws IOException {
        Map map = Map.world();
        map.npc(3, 11);
        map.npc(3, 9);
        map.pool(3, 10, 5, 6, 7);
        map.event(0, 11, 3, 11, NONE, NONE,
                new Object[]{"\u6211\u4e5f\u52a0\u5165\u4f60\u4eec\u3002", 1},
                new int[]{1069, 2, 1047, 1, 1048, 1}, NONE, STAY, null, -1);
        map.event(0, 12, 3, 9, new int[]{1047, 1}, NONE,
                new Object[]{"\u9b54\u6cd5\u7403\u53d1\u5149\u4e86\uff01", -1}, NONE, NONE, STAY, null, 14);
        map.event(0, 13, 3, 9, new int[]{3047, 1}, NONE,
                new Object[]{"\u9700\u8981\u706b\u7cfb\u9b54\u6cd5\u7403\u3002", -1}, NONE, NONE, STAY, null, -1);
        map.event(0, 14, 0, 1, NONE, NONE,
                new Object[]{"\u5c4f\u969c\u6d88\u5931\u4e86\u3002", -1}, NONE, NONE, STAY, null, -1);
        map.event(1, 15, 1, 9, NONE, NONE, new Object[0], NONE, NONE, new int[]{8, 2, 10}, null, -1);
        map.event(1, 16, 1, 11, NONE, NONE, new Object[0], NONE, NONE, new int[]{1, 7, 9}, null, -1);
        return map.bytes();
    }

    /** Map 8: reached from map 5 at (2, 10); its last event ends the game. */
    static byte[] tower() throws IOException {
        Map map = Map.world();
        map.npc(3, 11);
        map.npc(3, 9);
        map.pool(3, 10, 8, 9, 10);
        map.event(0, 21, 3, 11, NONE, NONE,
                new Object[]{"\u6211\u8981\u5148\u79bb\u5f00\u4e86\u3002", 2}, new int[]{1069, 3}, NONE, STAY, null, -1);
        map.event(0, 22, 3, 9, NONE, NONE,
                new Object[]{"\u65c5\u9014\u5230\u6b64\u7ed3\u675f\u3002", -1}, new int[]{1069, 12}, NONE, STAY, null, -1);
        map.event(1, 23, 1, 9, NONE, NONE, new Object[0], NONE, NONE, new int[]{5, 2, 10}, null, -1);
        return map.bytes();
    }

    /**
     * Cells are triples of ground tile, flag (0 open, 1 blocked, 2 decor over the player) and decor
     * (-1 none), written column by column; a run of equal triples is the first one, then -2 and a
     * short count of the rest. Backdrops are the cells alone.
     */
    static final class Map {
        final byte[][][] cells;
        final ByteArrayOutputStream tail = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(tail);
        int eventCount;

        Map(int width, int height) {
            cells = new byte[width][height][];
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    cells[x][y] = new byte[]{0, 0, -1};
                }
            }
        }

        /** a 16 by 24 map, its border blocked */
        static Map world() {
            Map map = new Map(16, 24);
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 24; y++) {
                    if (x == 0 || y == 0 || x == 15 || y == 23) {
                        map.cell(x, y, 1, 1, 0);
                    }
                }
            }
            map.cell(6, 8, 0, 2, 2);
            map.cell(7, 11, 0, 2, 2);
            map.cell(10, 12, 1, 1, 0);
            map.cell(12, 6, 1, 1, 0);
            return map;
        }

        void cell(int x, int y, int tile, int flag, int decor) {
            cells[x][y] = new byte[]{(byte) tile, (byte) flag, (byte) decor};
        }

        void npc(int x, int y) {
            cell(x, y, 0, 1, 1);
        }

        /** pool size, chance byte (times ten per mille), then up to five enemy ids */
        void pool(int size, int chance, int... enemies) throws IOException {
            out.writeByte(size);
            out.writeByte(chance);
            for (int i = 0; i < 5; i++) {
                out.writeByte(i < enemies.length ? enemies[i] : 0);
            }
        }

        /**
         * trigger 0 talk, 1 step; conditions, flags and actions are pairs; messages alternate text and
         * portrait; tileChanges are rows of tile, x, y, decor, flag; travel is map, x, y; enemies
         * null for no battle; chain -1 for none
         */
        void event(int trigger, int id, int x, int y, int[] conditions, int[] flags, Object[] messages,
                   int[] actions, int[] tileChanges, int[] travel, int[] enemies, int chain) throws IOException {
            eventCount++;
            out.writeByte(trigger);
            out.writeInt(id);
            out.writeInt(x);
            out.writeInt(y);
            ints(conditions, 2);
            ints(flags, 2);
            out.writeByte(messages.length / 2);
            for (int i = 0; i < messages.length; i += 2) {
                byte[] text = ((String) messages[i]).getBytes("UTF-8");
                out.writeInt(text.length);
                out.write(text);
                out.writeInt((Integer) messages[i + 1]);
            }
            ints(actions, 2);
            ints(tileChanges, 5);
            for (int value : travel) {
                out.writeInt(value);
            }
            out.writeByte(enemies == null ? 0 : 1);
            if (enemies != null) {
                for (int value : enemies) {
                    out.writeInt(value);
                }
            }
            out.writeInt(chain);
        }

        void ints(int[] values, int perRow) throws IOException {
            out.writeByte(values.length / perRow);
            for (int value : values) {
                out.writeInt(value);
            }
        }

        byte[] cells() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeByte(cells.length);
            data.writeByte(cells[0].length);
            byte[] last = null;
            int run = 0;
            for (byte[][] column : cells) {
                for (byte[] cell : column) {
                    if (last != null && java.util.Arrays.equals(last, cell)) {
                        run++;
                        continue;
                    }
                    repeat(data, run);
                    run = 0;
                    data.write(cell);
                    last = cell;
                }
            }
            repeat(data, run);
            return bytes.toByteArray();
        }

        static void repeat(DataOutputStream data, int run) throws IOException {
            if (run > 0) {
                data.writeByte(-2);
                data.writeShort(run);
            }
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(cells());
            byte[] rest = tail.toByteArray();
            // the event count byte stands between the pool and the events
            bytes.write(rest, 0, 7);
            bytes.write(eventCount);
            bytes.write(rest, 7, rest.length - 7);
            return bytes.toByteArray();
        }
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** names and contents alternate: name, byte[], name, byte[] ... */
    static byte[] pack(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeByte(entries.length / 2);
        for (int i = 0; i < entries.length; i += 2) {
            byte[] name = ((String) entries[i]).getBytes("ISO-8859-1");
            byte[] data = (byte[]) entries[i + 1];
            out.writeByte(name.length);
            out.write(name);
            out.writeInt(data.length);
            out.write(data);
        }
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
    }
}
