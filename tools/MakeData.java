import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's data set under src/main/resources: the data files in the byte layouts their
 * readers consume (FileLoader, the GameMain loaders, TaskManager.loadTasks, TileMap.loadMapFile,
 * ResourceLoader), flat-colour placeholder images and silent MIDI tracks. Run from the project
 * root: java tools/MakeData.java
 */
public class MakeData {
    static final String ROOT = "src/main/resources";

    public static void main(String[] args) throws IOException {
        db();
        skills();
        eftGroup();
        sprites();
        effects();
        fighters();
        maps();
        script();
        images();
        for (int i = 0; i < 3; i++) {
            // The tracks the code plays (0 and 2 at the start, 1 in battle): silent format-0 files
            // whose one track is a 480-tick rest and the end-of-track event.
            write("/mid/" + i + ".mid", new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0x60, (byte) 0xFF, 0x2F, 0});
        }
    }

    // ---------------------------------------------------------------- byte helpers

    /** A big-endian byte buffer; str is a short length plus UTF-8 (writeUTF for BMP text). */
    static final class Buf extends DataOutputStream {
        Buf() {
            super(new ByteArrayOutputStream());
        }

        Buf b(int... v) throws IOException {
            for (int x : v) writeByte(x);
            return this;
        }

        Buf s(int... v) throws IOException {
            for (int x : v) writeShort(x);
            return this;
        }

        Buf str(String t) throws IOException {
            writeUTF(t);
            return this;
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    static void write(String path, byte[] data) throws IOException {
        File f = new File(ROOT + path);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
    }

    /** Pak file: magic 'A', count, u8-length names, end offsets after the header, bodies. */
    static void pak(String path, String[] names, byte[][] bodies) throws IOException {
        Buf h = new Buf();
        h.s('A', names.length);
        for (String n : names) {
            h.b(n.length()).writeBytes(n);
        }
        int end = 0;
        for (byte[] body : bodies) {
            h.writeInt(end += body.length);
        }
        for (byte[] body : bodies) {
            h.write(body);
        }
        write(path, h.bytes());
    }

    /** A literal operand: ref >= 0 is a 15-bit signed value (StringUtil.evalValue). */
    static int lit(int v) {
        return v & 0x7FFF;
    }

    /** Rows of short lists (deck.pak, bomb.pak sections): s16 rows, then s8 n + n shorts each. */
    static byte[] shortRows(int[][] rows) throws IOException {
        Buf b = new Buf();
        b.s(rows.length);
        for (int[] r : rows) {
            b.b(r.length).s(r);
        }
        return b.bytes();
    }

    /** Command rows (skill.dat frames, eftGroup.dat, script.dat): len, raw opcode, literal refs. */
    static void rows(Buf b, int[][] rows) throws IOException {
        b.s(rows.length);
        for (int[] r : rows) {
            b.s(r.length, r[0]);
            for (int i = 1; i < r.length; i++) b.s(lit(r[i]));
        }
    }

    // ---------------------------------------------------------------- db.pak

    static void db() throws IOException {
        // equip: 6 kinds x 8 tiers; equipType = kind, which roleEquipType lists per slot. The
        // defaults (ids 0 and 8 in slot 0, 24 in slot 2) fit those lists. Icons 17, 23, 29, 35,
        // 41 and 47 are not potential-priced ones.
        String tiers = "木铁铜银金玉玄神", kinds = "剑刀帽甲靴佩";
        Buf eq = new Buf();
        eq.s(48);
        for (int id = 0; id < 48; id++) {
            int k = id / 8, t = id % 8;
            eq.str(tiers.charAt(t) + "" + kinds.charAt(k)).b(k, 1 + t * 5)
                    .s(k < 2 ? 5 + t * 5 : 0, k >= 2 && k < 5 ? 3 + t * 3 : 0, k == 5 ? 20 + t * 20 : 0, k == 5 ? 10 + t * 10 : 0)
                    .b(k == 4 ? 2 + t : 0, k < 2 ? t : 0).s(50 * (t + 1)).b(17 + k * 6, 0);
        }
        // consumable: name, effect, target, skill (twice), percent, amount, cure status, price,
        // icon, potential price. The potential-priced goods (icons 7, 10, 13) are ids 11-13, the
        // end of the shop list, where the shop's potential row takes them; 14 is the quest item.
        Object[][] items = {
                {"金疮药", 0, 1, 30, 50, 0, 20, 0, 0}, {"回气散", 1, 1, 30, 20, 0, 20, 1, 0},
                {"大补丸", 2, 1, 50, 50, 0, 60, 2, 0}, {"解毒散", 3, 1, 0, 0, 2, 30, 4, 0},
                {"还魂丹", 4, 7, 30, 0, 0, 80, 5, 0}, {"清心丹", 3, 1, 0, 0, 15, 50, 6, 0},
                {"止血草", 0, 1, 10, 30, 0, 10, 8, 0}, {"醒神散", 3, 1, 0, 0, 15, 40, 12, 0},
                {"凝神丹", 1, 1, 60, 0, 0, 40, 9, 0}, {"群疗散", 0, 3, 20, 30, 0, 60, 11, 0},
                {"补气丸", 1, 1, 0, 60, 0, 30, 15, 0}, {"灵芝", 2, 1, 100, 100, 0, 0, 7, 5},
                {"仙丹", 4, 7, 100, 0, 0, 0, 10, 5}, {"人参", 0, 1, 100, 0, 0, 0, 13, 3},
                {"信物", 7, 3, 0, 0, 0, 0, 14, 0}};
        Buf co = new Buf();
        co.s(items.length);
        for (Object[] r : items) {
            co.str((String) r[0]).b((Integer) r[1], (Integer) r[2], 1).s((Integer) r[3], (Integer) r[4])
                    .b(1, (Integer) r[5]).s((Integer) r[6]).b((Integer) r[7], (Integer) r[8]);
        }
        // fighter: formula row, skill list, fighter.pak variant, speed, AI mode. Types 0 and 1 are
        // the party roles (9 skill slots, slot 0 the attack); 2 and 3 are enemies.
        Object[][] fighters = {{0, "0,2,3,4,5,6,7,8,9", 0, 10, 0}, {1, "0,10,11,12,13,14,15,16,17", 1, 10, 0},
                {2, "0", 3, 8, 0}, {3, "0,19", 4, 9, 2}};
        Buf fi = new Buf();
        fi.s(fighters.length);
        for (Object[] r : fighters) {
            fi.b((Integer) r[0]).str((String) r[1]).b((Integer) r[2], (Integer) r[3], (Integer) r[4]);
        }
        // formula: hp, mp, attack, defence base/step, speed, exp base/step (party 0), money
        // base/step, crit chance, evasion. Enemies grow steeply: the level-1 foes of the first
        // map are easy, the level-2 foes of the sand map (zone 2) beat a new party.
        int[][] formulas = {{120, 15, 30, 4, 12, 3, 6, 2, 10, 0, 0, 10, 2, 5, 5}, {100, 12, 40, 5, 10, 3, 5, 2, 10, 0, 0, 10, 2, 5, 5},
                {60, 100, 10, 1, 8, 60, 3, 20, 8, 5, 1, 10, 2, 5, 5}, {80, 100, 10, 1, 10, 60, 4, 20, 9, 6, 1, 12, 2, 5, 5}};
        Buf fo = new Buf();
        fo.s(formulas.length);
        for (int[] r : formulas) {
            fo.writeInt(r[0]);
            for (int i = 1; i < 15; i++) fo.s(r[i]);
        }
        // roleEquipType: per party role, the equipType codes of slots 0..4.
        Buf rt = new Buf();
        rt.s(2);
        for (int i = 0; i < 2; i++) rt.str("0,1").str("2").str("3").str("4").str("5");
        Buf ot = new Buf().s(1).str("杂物").s(10).b(0), cr = new Buf().s(1).str("矿石").s(10).b(0);
        // task: title, body, type 0 (done at once), d1, d2, item key, target, reward, d7, d8, list.
        Buf ta = new Buf();
        // 0 (tab 0, the story) is done at once and finished on reaching the sand; 1 (type 2) wants
        // one 信物 (item 14) and pays 100; 2 (done at once) gives that 信物 when finished.
        ta.s(3).str("初入江湖").str("去村子东边的沙地看看。").b(0).s(0, 0, 0).b(0).s(50, 0).b(0).str("Null")
                .str("寻找信物").str("去沙地找旅人，取回村长的信物。").b(2).s(0, 0, 14).b(1).s(100, 0).b(0).str("Null")
                .str("旅人相赠").str("旅人把村长的信物交给了你。").b(0).s(0, 0, 0).b(0).s(0, 0).b(0).str("14,1");
        pak("/data/db.pak", new String[]{"equip", "consumable", "other", "crude", "fighter", "formula", "roleEquipType", "task"},
                new byte[][]{eq.bytes(), co.bytes(), ot.bytes(), cr.bytes(), fi.bytes(), fo.bytes(), rt.bytes(), ta.bytes()});
    }

    // ---------------------------------------------------------------- skill.dat, eftGroup.dat

    static void skills() throws IOException {
        // One letter per skill id: A one foe, W all foes, H one ally, G all allies, I item use,
        // E escape (22), K the all-foe strike of pay event 8 (41). Ids 29..40 upgrade 2..13.
        String first = "AIAWHAWGAWAHAGAWHWAAWAE" + "AAWHAA";
        String kinds = first + first.substring(2, 14) + "K";
        String[] names = ("攻击 使用 重斩 横扫 疗伤 破甲 连斩 回春 剑气 天斩 点穴 回气 掌风 群疗 寒掌 焰掌 护体 万象"
                + " 猛击 毒牙 乱舞 怒吼 逃跑 奇袭 飞刀 旋风 清心 锁喉 穿云").split(" ");
        String descOf = "AIWHGEK";
        String[] descs = {"攻击一个敌人", "使用物品", "攻击全体敌人", "恢复一人生命", "恢复全体生命", "逃离战斗", "一击必杀"};
        Buf b = new Buf();
        b.s(kinds.length());
        for (int id = 0; id < kinds.length(); id++) {
            char k = kinds.charAt(id);
            boolean heal = k == 'H' || k == 'G' || k == 'I';
            int kind = heal ? 4 : k == 'K' || k == 'E' ? 0 : 1;
            int flags = k == 'A' ? 4 : k == 'W' || k == 'K' ? 6 : k == 'H' || k == 'I' ? 1 : k == 'G' ? 3 : 0;
            int value = heal ? 30 : k == 'K' ? 1000 : k == 'E' ? 0 : id < 2 ? 100 : id < 29 ? 140 : 180;
            int mp = id < 2 || k == 'E' || k == 'K' ? 0 : 5;
            boolean poison = id == 19;
            // raw fields (string-pool index, then literals): name, description, kind, level, slot,
            // flags (target mode), value (%), cost (flat), tier, status turns, status power,
            // status chance, status/cure id, MP cost, magic, HP cost, growth.
            // Skill 19 (the wolf's bite) poisons: status 2 for 3 turns, 5 hp a turn, 60% chance.
            b.s(17).s(id, kinds.length() + descOf.indexOf(k)).s(lit(kind), 0, 0, lit(flags), lit(value), lit(heal ? 20 : 0))
                    .s(0, lit(poison ? 3 : 0), lit(poison ? 5 : 0), lit(poison ? 60 : 0), lit(poison ? 2 : 0), lit(mp), 0, 0, 0);
            // action rows {opcode, step, args}: 0 caster state, 12 evasion roll (a miss), 11 hit
            // or heal, 16 status, 13 evaders step back, 19 run, 23 end turn.
            rows(b, k == 'E' ? new int[][]{{19, 0}, {23, 14}}
                    : heal ? new int[][]{{11, 3, 100, 0}, {23, 6}}
                    : poison ? new int[][]{{0, 0, 2}, {12, 3}, {11, 4, 100, 1}, {16, 5}, {13, 9}, {23, 12}}
                    : new int[][]{{0, 0, 2}, {12, 3}, {11, 4, 100, 1}, {13, 9}, {23, 12}});
        }
        // string pool: the 42 names by id, then the descriptions; no ints, no arrays.
        b.s(kinds.length() + descs.length);
        // The battle list drops a name's last two characters, hence the "一式"/"二式" suffix.
        for (int id = 0; id < kinds.length(); id++) {
            b.str(id < 2 || id == 22 ? names[id] : id == 41 ? "秒杀" : id < 29 ? names[id] + "一式" : names[id - 27] + "二式");
        }
        for (String d : descs) b.str(d);
        b.s(0).s(0);
        write("/data/skill.dat", b.bytes());
    }

    static void eftGroup() throws IOException {
        // One page whose only row ends it (op 7 at tick 0).
        Buf b = new Buf();
        b.s(1).s(0);
        rows(b, new int[][]{{7, 0}});
        write("/data/eftGroup.dat", b.bytes());
    }

    // ---------------------------------------------------------------- sprite, effect, fighter paks

    /**
     * Animation entries (FileLoader.readEntries) for one flat w x h image: 'c' one clip of the
     * whole image; 'f' n frames, each the box {0, 0, w, h} and one part {clip 0, dx 0, dy 0,
     * transform 0, spare}; then either 'm' (motion 0: one row {frame 0, flip 0, hold, ox, ox
     * mirrored, oy, spare}; offsets are subtracted from the position) or 'o' (n anchor rows {ox,
     * ox mirrored, 0, oy} for Unit: x - ox, y + oy).
     */
    static byte[] anim(int w, int h, int n, char last, int hold, int ox, int oy) throws IOException {
        Buf b = new Buf();
        b.b(3);
        b.writeChar('c');
        b.s(1).b(0, 0, w, h);
        b.writeChar('f');
        b.b(n);
        for (int i = 0; i < n; i++) b.b(5, 0, 0, w, h, 0, 0, 0, 0, 0);
        b.writeChar(last);
        if (last == 'm') {
            b.b(1, 0, 1, 0, 0, hold, ox, ox, oy, 0);
        } else {
            b.s(n);
            for (int i = 0; i < n; i++) b.b(ox, ox, 0, oy);
        }
        return b.bytes();
    }

    /** Sprite ids: the player (0), party role 1, the NPCs (2 to 12), the story sprites 18 and 20. */
    static final int[] SPRITES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 18, 20};

    static void sprites() throws IOException {
        // 16 x 24 walkers drawn left-bottom at the tile centre, so x offset 8 centres them. Menus
        // draw frame 1 of the party sprites, hence two frames.
        String[] names = new String[SPRITES.length];
        byte[][] bodies = new byte[SPRITES.length][];
        for (int i = 0; i < SPRITES.length; i++) {
            names[i] = "" + SPRITES[i];
            bodies[i] = anim(16, 24, 2, 'm', 4, 8, 0);
        }
        pak("/data/sprite.pak", names, bodies);
    }

    static void effects() throws IOException {
        // Every effect id 0..27 (the code uses 3, 17, 22, 26 and 27): 24 x 24, centred on the
        // point, one frame held 8 ticks.
        String[] names = new String[28];
        byte[][] bodies = new byte[28][];
        for (int i = 0; i < 28; i++) {
            names[i] = "" + i;
            bodies[i] = anim(24, 24, 1, 'm', 8, 12, -12);
        }
        pak("/data/effect.pak", names, bodies);
    }

    static void fighters() throws IOException {
        // Variants 0 and 1 (party) use frames 0..9, enemy variants 3 and 4 frames 0..2; 24 x 32,
        // centred on x, feet on y.
        pak("/data/fighter.pak", new String[]{"0", "1", "3", "4"}, new byte[][]{anim(24, 32, 10, 'o', 0, 12, 0),
                anim(24, 32, 10, 'o', 0, 12, 0), anim(24, 32, 3, 'o', 0, 12, 0), anim(24, 32, 3, 'o', 0, 12, 0)});
    }

    // ---------------------------------------------------------------- maps, decor, enemies

    /**
     * A cols x rows map of 16 px tiles: layer 0 is the floor tile (0, standable, attr 0x8000), a
     * wall border and wall blocks (tile 1, attr 0) and road strips (tile 2, standable) that may cut
     * the border for a gate; layer 1 is empty (0xFF) with one standable entry. Boxes are {col,
     * row, width, height}. Tiles are stored column by column; names are the tile images
     * /img/tile/name.png.
     */
    static byte[] map(String floor, String road, int cols, int rows, int[][] walls, int[][] roads) throws IOException {
        Buf b = new Buf();
        b.b(2);
        b.b(cols, rows, 16, 16);
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                int t = c == 0 || r == 0 || c == cols - 1 || r == rows - 1 ? 1 : 0;
                for (int[] w : walls) if (c >= w[0] && c < w[0] + w[2] && r >= w[1] && r < w[1] + w[3]) t = 1;
                for (int[] w : roads) if (c >= w[0] && c < w[0] + w[2] && r >= w[1] && r < w[1] + w[3]) t = 2;
                b.b(t);
            }
        }
        b.s(3).b(floor.length()).writeBytes(floor);
        b.s(0x8000).b(4).writeBytes("wall");
        b.s(0).b(road.length()).writeBytes(road);
        b.s(0x8000);
        b.b(cols, rows, 16, 16);
        for (int i = 0; i < cols * rows; i++) b.b(0xFF);
        b.s(1).b(floor.length()).writeBytes(floor);
        b.s(0x8000);
        return b.bytes();
    }

    static void maps() throws IOException {
        // An actor at (x, y) (script positions, NPC rows) stands on tile (x / 16, y / 16 - 1): y is
        // the bottom edge of its cell. Cells below are script cells (x / 16, y / 16); tile rows are
        // one less. m1, the village (24 x 28, larger than the screen so the camera follows): the
        // spawn cell (7, 10) sits between the shop, pedlar, fighter, hermit and storyteller; a hut
        // west of it (cells 2-5 x 6-10) and the elder's house (cells 9-13 x 2-4); a sand road along
        // cell row 12 that leaves through the east wall at (23, 12), the gate to the sand. m2, the
        // sand (20 x 36): the north gate cell (7, 2) above the spawn (7, 3), two rock ridges.
        pak("/data/map.pak", new String[]{"m1", "m2"}, new byte[][]{
                map("grass", "sand", 24, 28, new int[][]{{2, 5, 4, 5}, {9, 1, 5, 3}}, new int[][]{{1, 11, 23, 1}}),
                map("sand", "grass", 20, 36, new int[][]{{2, 13, 6, 2}, {11, 19, 6, 2}}, new int[][]{{7, 1, 1, 1}})});
        // Def_Obj.dat: s8 rows, s8 cols, shorts {object id, image (group 2), depth mode, x, y
        // offsets, w, h}; a 16 x 16 rock that blocks. deck.pak "d1": {object id, x, y, flip}.
        write("/data/Def_Obj.dat", new Buf().b(1, 7).s(1, 0, 0, 0, 0, 16, 16).bytes());
        // d2 (the sand): rocks along the ridges.
        pak("/data/deck.pak", new String[]{"d1", "d2"}, new byte[][]{shortRows(new int[][]{{1, 160, 176, 0}, {1, 48, 64, 0},
                {1, 288, 64, 0}, {1, 80, 320, 1}, {1, 272, 368, 0}}), shortRows(new int[][]{{1, 128, 224, 0}, {1, 272, 304, 1},
                {1, 48, 448, 0}})});
        // bomb.pak "01" (map kind 1): {type, x, y, direction}; type 2 patrols and starts a battle.
        // "02" (the sand map, kind 2): one more, on the way down from its north entry.
        pak("/data/bomb.pak", new String[]{"01", "02"}, new byte[][]{shortRows(new int[][]{{2, 64, 240, 1}}),
                shortRows(new int[][]{{2, 64, 128, 1}})});
    }

    // ---------------------------------------------------------------- images

    /**
     * Placeholder sizes, "index:WxH" (or "from-to:WxH"), at the sizes the draw calls cut from
     * them. Groups the code loads whole (loadImageGroup reads 0, 1, 2, ... up to the first one
     * missing) get a 1 x 1 image in every unused index below the last.
     */
    static final String[] GROUPS = {
            /* 0 battle */ "0:77x9 1:240x32 2:44x69 5:77x9 8:24x12 10:16x16 11:36x12 12-14:60x40 15:60x30 16:24x12 18:77x9 19-20:64x16",
            /* 1 scenes */ "0:240x290 1:300x130 2:80x14 3:129x83 4:89x23 5:294x127 6:200x150",
            /* 2 decor */ "0:16x16",
            /* 3 effects */ "0-27:24x24",
            /* 4 fighters */ "0:24x32 1:24x32 3:24x32 4:24x32",
            /* 5 portraits */ "0-1:80x100",
            /* 6 */ "",
            /* 7 promo */ "0:15x20 1:106x9 2:160x16 3-4:176x56",
            /* 8 title */ "0:240x320 1:100x84 3:8x12",
            /* 9 other */ "0:44x21 2:58x32 3-9:63x19 10:99x64 11:48x96 12-15:42x78 16:38x26 17:72x200 18:48x5 19:62x120"
                    + " 20:200x100 21-22:40x40 23:80x16 24:75x40 25:196x28",
            /* 10 sprites */ "0-12:16x24 18:66x26 20:16x24",
            /* 11 UI */ "0:88x153 1:16x14 2:98x19 3:266x23 4:28x11 5:60x140 6:60x7 7:16x7 8:12x12 9:45x28 10:75x4 11:78x16"
                    + " 12:159x23 13:70x96 14:60x20 15:162x22 16:60x24 17:57x23 18:72x46 19:60x16 20:42x22 21:324x18 22:648x18"
                    + " 24:24x24 25:20x40 26:139x24 28:70x9 29-30:60x7 31:66x7 32-33:60x7 34:120x56 35:72x26 36:69x32 37:22x22"
                    + " 38:40x40 41:38x50 42:360x36 43:170x16 44:72x50 45:78x78 46:58x48 47:12x5 48:41x50 49:156x60 50:76x40"
                    + " 51:20x20 53:54x94 54:70x22 55:44x84 56:60x18 57:30x24 58:78x16 59:7x66 60:60x8 61:40x60 62:96x47"
                    + " 64:110x140 65:59x170 66:120x30 67:100x84 69:32x6 70:77x24 71:145x68 75:7x10 76:40x12 77:74x55 78:29x18"
                    + " 79:24x24 80:98x54 81:115x68 82:17x11 83:110x98 84:80x20 90:80x16 91:30x30"};

    /** Groups loaded through loadImages by name; the others are loaded whole. */
    static final String BY_NAME = ",1,2,4,10,";

    static void images() throws IOException {
        for (int g = 0; g < GROUPS.length; g++) {
            int last = -1;
            java.util.Map<Integer, int[]> sizes = new java.util.TreeMap<>();
            for (String e : GROUPS[g].split(" ")) {
                if (e.isEmpty()) continue;
                String[] kv = e.split(":"), r = kv[0].split("-"), wh = kv[1].split("x");
                for (int i = Integer.parseInt(r[0]); i <= Integer.parseInt(r[r.length - 1]); i++) {
                    sizes.put(i, new int[]{Integer.parseInt(wh[0]), Integer.parseInt(wh[1])});
                    last = i;
                }
            }
            for (int i = 0; i <= last; i++) {
                int[] wh = sizes.get(i);
                if (wh == null && BY_NAME.contains("," + g + ",")) continue;
                png("/img/" + g + "/" + i + ".png", wh == null ? 1 : wh[0], wh == null ? 1 : wh[1],
                        java.awt.Color.HSBtoRGB((g * 7 + i * 3) % 20 / 20f, 0.35f, 0.8f));
            }
        }
        png("/img/tile/grass.png", 16, 16, 0x4A8A3A);
        png("/img/tile/sand.png", 16, 16, 0xC8B070);
        png("/img/tile/wall.png", 16, 16, 0x5A5A5A);
        png("/sp.png", 100, 40, 0x3366CC);
        png("/cp.png", 100, 40, 0xCC6633);
    }

    static void png(String path, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        }
        File f = new File(ROOT + path);
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
    }

    // ---------------------------------------------------------------- script.dat

    static final java.util.List<String> STRS = new java.util.ArrayList<>();
    static final java.util.List<int[]> ARRS = new java.util.ArrayList<>();

    /** String-pool ref (an s operand). */
    static int S(String t) {
        if (!STRS.contains(t)) STRS.add(t);
        return STRS.indexOf(t);
    }

    /** Array-pool ref (an a operand); the values are stored as given (literals, refs). */
    static int A(int... v) {
        ARRS.add(v);
        return ARRS.size() - 1;
    }

    /**
     * /data/script.dat as ResourceLoader reads it: string, int and array pools, then scripts of
     * rows {opcode, operands}. Operands are literals (v, f: ref >= 0) or pool indices (s, a).
     */
    static void script() throws IOException {
        int[][][] scripts = {
                // 0 start-up: roles 0 and 1 at level 1; new game {level script 1, frame delay 45,
                // active npc 0, party [0, 1]}.
                {{7, S("剑客,侠女"), A(1, 1)}, {8, A(1, 45, 0, A(0, 1))}, {0}},
                // 1 the village: MAP {kind 1 (bomb.pak "01"), label, map, deck, battle background
                // 1/0, enemy level 1, enemy types 2 and 3, their names}; NPCS rows {name, visible,
                // mode, passable, effect (1 shadow), [sprite, x, y, w, h, facing]}: the player
                // (npc 0, spawn cell (7, 10)), the elder 1 (7, 6), shopkeeper 2 (6, 10), pedlar 3
                // (8, 10), fighter 4 (8, 11), hermit 5 (6, 11), storyteller 6 (8, 9), the child 7
                // (patrols cells (14..19, 8..10)) and the stele 8 (11, 8); talk scripts; the east
                // gate cell (23, 12) runs 3; flags 80 and 81 open the mall and the skill tab; the
                // elder's marker follows task 1. Back from the sand (flag 9) the screen fades in.
                {{9, A(1, S("小村"), S("m1"), S("d1"), 0, 1, A(2, 3), S("山贼,恶狼"))},
                        {10, A(S("主角"), 1, 0, 0, 1, A(0, 112, 160, 16, 16, 2)), A(S("村长"), 1, 0, 0, 1, A(2, 112, 96, 16, 16, 2)),
                                A(S("掌柜"), 1, 0, 0, 1, A(4, 96, 160, 16, 16, 1)), A(S("货郎"), 1, 0, 0, 1, A(5, 128, 160, 16, 16, 3)),
                                A(S("武师"), 1, 0, 0, 1, A(6, 128, 176, 16, 16, 3)), A(S("隐士"), 1, 0, 0, 1, A(8, 96, 176, 16, 16, 1)),
                                A(S("说书人"), 1, 0, 0, 1, A(10, 128, 144, 16, 16, 3)), A(S("小童"), 1, 0, 0, 1, A(3, 224, 128, 16, 16, 1)),
                                A(S("石碑"), 1, 0, 0, 0, A(12, 176, 128, 16, 16, 2))},
                        {5, 1, 2}, {5, 2, 6}, {5, 3, 7}, {5, 4, 8}, {5, 5, 9}, {5, 6, 10}, {5, 7, 13}, {5, 8, 14},
                        {6, 368, 192, 16, 16, 3}, {4, 80, 1}, {4, 81, 1}, {27, 1, 1},
                        {21, 7, A(224, 128, 304, 128, 304, 160, 224, 160)}, {2, 9, 1, 18}, {31, 1}, {4, 9, 0}, {0}},
                // 2 the elder (portrait 0): the first time he greets and starts task 0; then asks
                // for his 信物 (task 1; refusing asks again next time) and points at the east gate;
                // once it is found (flag 2 = 2) task 1 ends with its reward, potential and the
                // skill tutorial.
                {{2, 1, 0, 4}, {13, 0, S("村长"), S("欢迎来到小村，年轻人。先去村子东边的沙地看看吧。")}, {46, 0, 0}, {4, 1, 1},
                        {2, 2, 0, 14}, {14, S("村长：能帮我找回信物吗？"), S("好的,以后再说"), 1}, {3, 0, 12}, {46, 1, 1}, {4, 2, 1},
                        {38, 1, 368, 176}, {13, 0, S("村长"), S("信物在沙地的旅人那里。沿大路往东出村就是沙地。")}, {1, 26},
                        {13, 0, S("村长"), S("那就以后再说吧。")}, {0},
                        {2, 2, 2, 22}, {13, 0, S("村长"), S("你找回了信物！多谢多谢。")}, {47, 1}, {4, 2, 3}, {38, -1, 0, 0}, {45, 5},
                        {50}, {0},
                        {2, 2, 1, 25}, {13, 0, S("村长"), S("信物在沙地的旅人那里。")}, {0},
                        {13, 0, S("村长"), S("多谢你找回信物。")}, {0}},
                // 3 the east gate: stop, fade out, the sand (level 4) with the player at (7, 3)
                // facing down.
                {{30}, {31, 0}, {11, 4, 112, 48, 2, 1}, {0}},
                // 4 the sand: kind 2 (bomb.pak "02"); the traveler 1 (12, 5) and the bandit chief 2
                // (10, 30); the north gate cell (7, 2) runs 5; the traveler's marker follows task 2.
                // It fades in; the first time it ends task 0 and plays the arrival: bars, the title
                // overlay, a sandstorm, the camera pans to the traveler who notices the player,
                // walks over, speaks, the ground shakes, he hops, blinks, paces a loop and stands
                // back; the camera returns and follows the player again.
                {{9, A(2, S("沙地"), S("m2"), S("d2"), 0, 2, A(2, 3), S("山贼,恶狼"))},
                        {10, A(S("主角"), 1, 0, 0, 1, A(0, 112, 48, 16, 16, 2)), A(S("旅人"), 1, 0, 0, 1, A(7, 192, 80, 16, 16, 3)),
                                A(S("山贼头目"), 1, 0, 0, 1, A(9, 160, 480, 16, 16, 0))},
                        {5, 1, 11}, {5, 2, 12}, {6, 112, 32, 16, 16, 5}, {27, 1, 2}, {2, 6, 1, 8}, {18, 2, 0}, {31, 1},
                        {2, 5, 0, 40}, {4, 5, 1}, {47, 0}, {43, 1}, {36, 2, 0}, {32, 1}, {39, 3}, {40, 3, 0, 0, 0, 7}, {23, 0, 40},
                        {41, 7}, {37, 1}, {33, 1, 4}, {29, 1, 1}, {26, 1, 0}, {29, 1, 0}, {24, 1, 3}, {25, 1, 3}, {19, 1, 0, 3},
                        {13, 1, S("旅人"), S("又有人来了？这片沙地可不太平。")}, {35, 16, 3}, {22, 1, 14}, {28, 1, 12, 3},
                        {20, 1, A(144, 80, 144, 112, 192, 112, 192, 80)}, {17, 1, 192, 80, 3}, {24, 1, 2}, {25, 1, 4}, {33, 0, 10},
                        {34}, {32, -1}, {36, 2, 1}, {43, 0}, {0}},
                // 5 the north gate: stop, fade out, back to level 1 at (22, 12) facing west.
                {{30}, {31, 0}, {4, 9, 1}, {11, 1, 352, 192, 3, 1}, {0}},
                // 6 the shopkeeper (npc 2, left of the spawn cell): the shop of consumables 0..13.
                {{58, 0, A(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13), 100}, {0}},
                // 7 the pedlar (npc 3, right of the spawn cell) buys: the sell list of panel 0.
                {{49, 0}, {0}},
                // 8 the fighter (npc 4, below the pedlar): a bandit and a wolf of level 1, escape
                // allowed.
                {{51, 2, 100, 1, S("山贼")}, {51, 3, 100, 1, S("恶狼")}, {52, 1, 0, 0}, {0}},
                // 9 the hermit (npc 5, below the shopkeeper): choice 1 stops the music and ends
                // the game.
                {{14, S("就此归隐江湖？"), S("留下,归隐"), 1}, {3, 1, 4}, {44}, {12}, {0}},
                // 10 the storyteller (npc 6, above the pedlar): the promotion page.
                {{16, 0}, {0}},
                // 11 the traveler: with task 1 taken he starts and ends task 2, whose end gives the
                // 信物 (which completes task 1).
                {{2, 2, 1, 6}, {13, 1, S("旅人"), S("是村长托你来的吧？这是他的信物，拿去吧。")}, {46, 1, 2}, {47, 2}, {4, 2, 2}, {0},
                        {13, 1, S("旅人"), S("南边有山贼头目拦路，小心。")}, {0}},
                // 12 the bandit chief: a duel (the party is the hero alone) on background 0 that
                // cannot be fled and returns to the map whatever the result. When the hero's first
                // turn ends the script takes over the battle: no automatic turns, the chief's
                // forced attack, and at the end of his turn the battle ends as a boss escape.
                // Back on the map the party is whole again and the chief is gone.
                {{13, -1, S("山贼头目"), S("此路是我开！敢和我单挑吗？")}, {48, A(0)}, {51, 2, 100, 1, S("山贼头目")}, {57, 0},
                        {53, 0}, {52, 0, 1, 0}, {56, 0}, {54, 1, 0, 0}, {53, 1}, {56, 1}, {55, 1}, {23, 0, 1}, {48, A(0, 1)},
                        {18, 2, 0}, {4, 6, 1}, {13, -1, S("null"), S("山贼头目见势不妙，逃走了。")}, {45, 3}, {0}},
                // 13 the child.
                {{13, -1, S("小童"), S("我在村里巡逻，抓坏人！")}, {0}},
                // 14 the stele: the level is frozen and the roaming foes hidden; the picture overlay
                // with its two insets, then the inscription scrolls (left soft key closes it).
                {{43, 1}, {36, 2, 0}, {39, 2}, {40, 2, 0, 96, 0, 9}, {42, 1}, {23, 0, 20}, {42, 2}, {23, 0, 20}, {41, 9},
                        {15, S("石碑上刻着：此村建于百年之前，村民世代耕读，守望相助。东边沙地多盗匪，行人慎之。")}, {15, S("null")},
                        {36, 2, 1}, {43, 0}, {0}}};
        Buf b = new Buf();
        b.s(STRS.size());
        for (String t : STRS) b.str(t);
        b.s(0);
        b.s(ARRS.size());
        for (int[] a : ARRS) b.s(a.length).s(a);
        b.s(scripts.length);
        for (int[][] sc : scripts) rows(b, sc);
        write("/data/script.dat", b.bytes());
    }
}
