package app.world;

import app.item.Equipment;
import app.item.Equipment2;
import app.item.Hotkeyable;
import app.item.Item;
import app.player.Player;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/** The game's tables and the player's belongings: skills, gear, consumables, hotkeys, gold and quests. */
public final class GameTables {
    /** Stat 9 needed to break through from each realm, and its cap in each realm. */
    public static int[] levelExp = {100, 400, 1600, 6400, 25600};
    public static int[] maxStamina = {100, 400, 1600, 6400, 25600};
    public static byte[] levelMultiplier = {3, 3, 3, 3, 3};
    /** Skills granted on reaching each realm; a negative first entry grants none. */
    public static short[][] levelSkills = {{-1}, {4}, {-1}, {-1}, {-1}};
    public static String[] realmNames = {"后天境", "先天境", "真罡境", "神通境", "天人境"};
    /** Per card level: life, inner power cap, attack, defence, dash step, dodge, recovery, shield. */
    private static final short[][] levelStats = {{300, 100, 20, 5, 12, 20, 5, 50}};

    public static Item[] skills;
    public static Equipment[] equipment;
    public static Equipment2[] items;
    public static int gold;
    public static Hotkeyable[] hotkeys = new Hotkeyable[6];

    private GameTables() {
    }

    /** The belongings of a new game. */
    public static void init() {
        skills = new Item[] {
            new Item(0, "太虚剑法", "入门剑法，连按攻击键可接“回风”。", 4, 3, 0, 10, 0, 5, false, 0),
            new Item(1, "太虚剑法·回风", "太虚剑法的第二式。", 6, 4, 0, 14, 0, 6, false, 0),
            new Item(2, "流云剑", "剑势如流云，威力较大。", 20, 5, 0, 30, 30, 7, true, 1),
            new Item(3, "轻功", "开启后可闪避敌人进攻，双击方向键瞬移。", 0, 0, 3, 30, 10, -1, true, 2),
            new Item(4, "先天罡气", "突破至先天境后领悟的武功。", 30, 6, 0, 50, 40, -1, true, 3),
            new Item(5, "太虚剑法·贰", "突破境界后的太虚剑法。", 4, 3, 0, 20, 0, -1, false, 0),
            new Item(6, "太虚剑法·回风·贰", "突破境界后的回风。", 6, 4, 0, 28, 0, -1, false, 0),
            new Item(7, "流云剑·贰", "突破境界后的流云剑。", 20, 5, 0, 60, 30, -1, true, 1),
        };
        equipment = new Equipment[] {
            new Equipment(0, "青锋剑", "寻常铁剑。", 0, 0, 15, 0, 0, 0, 1, 9),
            new Equipment(1, "玄铁剑", "玄铁打造，沉重锋利。", 0, 0, 30, 0, 0, 0, 1, 9),
            new Equipment(2, "布衣", "粗布衣衫。", 1, 50, 0, 5, 0, 0, 1, 10),
            new Equipment(3, "护心镜", "护住心脉的铜镜。", 1, 100, 0, 10, 0, 0, 1, 10),
            new Equipment(4, "玉佩", "温润玉佩，修炼更快。", 2, 0, 0, 0, 1, 10, 1, 11),
            new Equipment(5, "灵珠", "蕴含灵气的宝珠。", 3, 30, 0, 0, 2, 0, 1, 11),
        };
        items = new Equipment2[] {
            new Equipment2(0, "金创药", "恢复100点生命。", 0, 100, 0, 0, 0, 0, -1, 20, true, true, 0, 5, 4),
            new Equipment2(1, "回气丹", "恢复50点内力。", 0, 0, 50, 0, 0, 0, -1, 20, true, true, 0, 5, 5),
            new Equipment2(2, "大力丸", "增加50点内力强度。", 0, 0, 0, 0, 0, 50, -1, 0, true, false, 0, 3, 6),
            new Equipment2(3, "破境丹", "后天境大圆满时服用，突破至先天境。", 1, 0, 0, 0, 0, 0, 0, 0, true, false, 0, 1, 7),
            new Equipment2(4, "师门信物", "师父所赐，不可丢弃。", 1, 0, 0, 0, 0, 0, -1, 0, false, false, 1, 1, 8),
        };
        gold = 100;
        hotkeys = new Hotkeyable[6];
        hotkeys[0] = items[0];
        hotkeys[1] = skills[2];
    }

    /** Fills the player's stat block for a card level. */
    public static void setCardLevel(Player p, byte level) {
        short[] s = levelStats[level];
        p.stats[1] = p.stats[2] = s[0];
        p.stats[4] = s[1];
        p.stats[5] = s[2];
        p.stats[6] = s[3];
        p.stats[7] = s[4];
        p.stats[8] = s[5];
        p.stats[15] = s[6];
        p.stats[11] = s[7];
    }

    public static void setHotkey(byte slot, Hotkeyable h) {
        hotkeys[slot] = h;
    }

    /** Empties the slots of consumables that are used up. */
    public static void refreshHotkeys() {
        for (int i = 0; i < hotkeys.length; i++) {
            if (hotkeys[i] instanceof Equipment2 && hotkeys[i].count() <= 0) {
                hotkeys[i] = null;
            }
        }
    }

    /** Points the slots of upgraded skills at their upgrades. */
    public static void refreshSkills() {
        for (int i = 0; i < hotkeys.length; i++) {
            if (hotkeys[i] instanceof Item && ((Item) hotkeys[i]).nextId >= 0) {
                hotkeys[i] = Item.get(((Item) hotkeys[i]).nextId);
            }
        }
    }

    /** The bag's gear for one slot. */
    public static Equipment[] listEquipment(byte slot) {
        Vector v = new Vector();
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i].slot == slot && equipment[i].count > 0) {
                v.addElement(equipment[i]);
            }
        }
        Equipment[] out = new Equipment[v.size()];
        v.copyInto(out);
        return out;
    }

    /** The bag's consumables of one category. */
    public static Equipment2[] listEquipment2(byte category) {
        Vector v = new Vector();
        for (int i = 0; i < items.length; i++) {
            if (items[i].category == category && items[i].count > 0) {
                v.addElement(items[i]);
            }
        }
        Equipment2[] out = new Equipment2[v.size()];
        v.copyInto(out);
        return out;
    }

    /** Takes n of the gear out of the bag. */
    public static void dropItem(short id, int n) {
        equipment[id].count -= n;
    }

    /** Puts the gear back into the bag. */
    public static void removeEquipment(Equipment e) {
        e.count++;
    }

    /** Takes one of the consumable out of the bag. */
    /** Takes one from the bag; the last one also leaves its hotkey slots. */
    public static void discard(Equipment2 e) {
        e.count--;
        refreshHotkeys();
    }

    private static final String[] questNames = {"拜见师父", "山贼作乱", "采药", "护送镖车", "剑谱残页", "寻访故人"};
    private static final byte[] questStates = {100, 3, 102, 5, 101, 8};
    private static final String[] questDescs = {"回山门拜见师父。", "山下有山贼作乱，前去平定。", "为师父采集草药十株。",
        "护送镖车到城中。", "寻回失落的剑谱残页。", "寻访师父的故人。"};

    public static String[] shopNames() {
        String[] s = new String[questNames.length];
        System.arraycopy(questNames, 0, s, 0, s.length);
        return s;
    }

    public static byte[] shopPrices() {
        byte[] b = new byte[questStates.length];
        System.arraycopy(questStates, 0, b, 0, b.length);
        return b;
    }

    public static String[] shopDescs() {
        String[] s = new String[questDescs.length];
        System.arraycopy(questDescs, 0, s, 0, s.length);
        return s;
    }

    /** Writes gold, the bag's counts and the hotkeys. */
    public static void save(DataOutputStream out) throws IOException {
        out.writeInt(gold);
        for (int i = 0; i < equipment.length; i++) {
            out.writeShort(equipment[i].count);
        }
        for (int i = 0; i < items.length; i++) {
            out.writeShort(items[i].count);
        }
        for (int i = 0; i < hotkeys.length; i++) {
            out.writeByte(hotkeys[i] instanceof Item ? 1 : hotkeys[i] instanceof Equipment2 ? 2 : 0);
            out.writeShort(hotkeys[i] instanceof Item ? ((Item) hotkeys[i]).getId()
                    : hotkeys[i] instanceof Equipment2 ? ((Equipment2) hotkeys[i]).id : -1);
        }
    }

    public static void load(DataInputStream in) throws IOException {
        gold = in.readInt();
        for (int i = 0; i < equipment.length; i++) {
            equipment[i].count = in.readShort();
        }
        for (int i = 0; i < items.length; i++) {
            items[i].count = in.readShort();
        }
        for (int i = 0; i < hotkeys.length; i++) {
            byte type = in.readByte();
            short id = in.readShort();
            hotkeys[i] = type == 1 ? (Hotkeyable) Item.get(id) : type == 2 ? (Hotkeyable) items[id] : null;
        }
    }
}
