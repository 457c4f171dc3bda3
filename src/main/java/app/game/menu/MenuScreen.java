/*
 * Runs the in-game pause menu: a bar of six tabs whose panels are laid out from cells of sprite
 * bank 2 and drawn every frame. The panels show player stats, the player's cards, four equipment
 * slots with their candidates, two item categories, a list of priced GameTables entries, and
 * options. update() works as a two-level state machine. While menuActive is false, keys move along
 * the tab bar. While it is true, the current tab's branch takes the input, including popup menus
 * and a hotkey-picking mode. Several values update() acts on (selectedEquip, equippedItem,
 * detailItem, popup position) are written by render(), so update() sees what the last frame
 * stored. enter() must run before update() or render().
 */
package app.game.menu;

import app.GameSession;
import app.Input;
import app.graphics.Graphics2;
import app.sprite.MenuCursor;
import app.sprite.SpriteBank;
import app.sprite.SpriteRenderer;
import app.util.Probability;
import engine.unit.UnitSprite;
import app.game.Audio;
import app.world.GameTables;
import app.world.GameWorld;
import app.item.Equipment;
import app.item.Equipment2;
import app.item.Hotkeyable;
import app.item.Item;
import app.player.Player;

import java.util.Vector;

public final class MenuScreen extends SpriteRenderer {

    /**
     * Each id names an entry of bank 2, built by packRgb from the bank, an entry number and a
     * frame. Layout ids go to getCells and getCellsCentered, and sprite ids go to drawSprite. The
     * code adds a small offset to an id to reach a neighbouring entry, as in tabIconBase + tab
     * index, attrIconBase + 1 or shopPanelId + 2.
     */
    private static final int menuLayoutMain   = SpriteRenderer.packRgb(2, 1, 0);
    private static final int tabIconBase      = SpriteRenderer.packRgb(2, 2, 0);
    private static final int weaponFrameBase  = SpriteRenderer.packRgb(2, 3, 0);
    private static final int inactiveTabIcon  = SpriteRenderer.packRgb(2, 4, 0);
    private static final int animBaseA        = SpriteRenderer.packRgb(2, 5, 0);
    private static final int animBaseB        = SpriteRenderer.packRgb(2, 6, 0);
    private static final int attrIconBase     = SpriteRenderer.packRgb(2, 7, 0);
    private static final int skillPanelId     = SpriteRenderer.packRgb(2, 8, 0);
    private static final int equipmentPanelId = SpriteRenderer.packRgb(2, 9, 0);
    private static final int inventoryPanelId = SpriteRenderer.packRgb(2, 10, 0);
    private static final int shopPanelId      = SpriteRenderer.packRgb(2, 11, 0);
    private static final int spareId          = SpriteRenderer.packRgb(2, 12, 0);
    private static final int optionsPanelId   = SpriteRenderer.packRgb(2, 14, 0);
    private static final int optionsHighlightId = SpriteRenderer.packRgb(2, 14, 1);
    private static final int trailIconBase    = SpriteRenderer.packRgb(2, 15, 0);
    private static final int panelCellBase    = SpriteRenderer.packRgb(2, 16, 0);
    private static final int itemSlotPanelId  = SpriteRenderer.packRgb(2, 19, 0);

    /**
     * Only the length of this array (six) is read, as the entry count of mainMenuCursor; each
     * panel's layout is loaded by its own init method.
     */
    private static final int[] tabLayoutIds = {
        attrIconBase, skillPanelId, equipmentPanelId, inventoryPanelId,
        shopPanelId, optionsPanelId,
    };

    /**
     * Indexed by mainMenuCursor.getIndex() for the label drawn beside the highlighted tab. Each
     * name is two characters long, which matches the label width render() reserves.
     */
    private static final String[] tabNames = { "属性", "武功", "装备", "物品", "任务", "设置" };

    /**
     * Cell table of the main layout; in each row, entries 1 to 4 are x, y, width and height, the
     * order setClip in render() takes them in. Row 0 is the clip area and rows 1 and 2 hold the
     * animated sprites. Rows 3 to 8 are the six tab cells, row 9 is the panel area every init
     * method centres on, and row 10 is the header line.
     */
    private int[][] mainLayout;
    private MenuCursor mainMenuCursor;
    /**
     * Header cell for one line of text, used for the gold amount on the first tab and the unequip
     * hint on the equipment tab.
     */
    private int[] titleArea;
    /**
     * False while the player moves along the tab bar, true while input goes to the open panel.
     * Most panels clear it on cancel to return to the tab bar.
     */
    private boolean menuActive;
    /**
     * Frame counters for animated sprites. render() reduces each one modulo the sprite's cell
     * count before use and then increments it, so the byte never climbs past that count.
     */
    private byte weaponFrame;
    private byte animFrame;
    /**
     * Index of the highlighted attribute row, 0 to 5, kept in range by the wrap logic in update().
     */
    private byte selectedAttribute;

    /**
     * Cells of the attribute panel, centred on the panel area; attributeIds picks which rows hold
     * labels.
     */
    private int[][] attributeLayout;
    private byte[] attributeIds;
    /**
     * Eight texts serve six attribute rows; render() maps a row to its text.
     */
    private String[] attributeDescriptions;
    /**
     * Scroll offset of the wrapped description. render() lowers it by one each frame, and update()
     * resets it to 0 whenever the selection changes, so a new text starts from the top.
     */
    private int descScroll;

    /**
     * Cursor over skillList with five visible rows, rebuilt by initSkills each time the tab is
     * entered.
     */
    private MenuCursor skillMenuCursor;
    /**
     * Card whose description is shown and which the hotkey popup acts on. It is written only when
     * skillList is non-empty.
     */
    private Item selectedSkill;
    private Item[] skillList;

    private int[][] skillLayout;
    /**
     * First cell index of each of the five visible skill rows; the cell after each one holds the
     * row's name.
     */
    private byte[] skillSlotRows;
    /**
     * Metrics array handed to SpriteRenderer.setMetrics whenever the skill or equipment panel is
     * set up; its first entry is the panel cell id.
     */
    private int[] menuRowHeights =
    { panelCellBase, 6, 4, 6, 4, 6, 4, 8 };
    private int skillDescScroll;

    private int[][] equipmentLayout;
    /**
     * Cursor over itemList, the candidates for the slot under itemCursor. refreshItemList creates
     * it lazily and updates its count after that.
     */
    private MenuCursor equipCursor;
    /**
     * Cursor over the four equipment slots, with all four visible.
     */
    private MenuCursor itemCursor;
    private Equipment[] itemList;
    /**
     * The item worn in the highlighted slot, as render() last stored it.
     */
    private Equipment equippedItem;
    /**
     * Candidate under equipCursor while the candidate list is open, and null while browsing slots.
     * A non-null value switches the stat column to comparison mode.
     */
    private Equipment selectedItem;
    /**
     * Item whose description fills the text box on the equipment panel.
     */
    private Equipment detailItem;
    /**
     * True while the cursor is in the candidate list, false while it is in the slot column.
     */
    private boolean equipSubMenuOpen;
    private int[][] compareStats;
    private byte[] compareStatIds;
    private static final String[] noEquipLabels =
    { "武器：无", "防具：无", "饰品壹：无", "饰品贰：无" };
    /**
     * Scroll offset of detailItem's description. It follows the same per-frame countdown as
     * descScroll.
     */
    private int itemDescScroll;

    private int[][] inventoryLayout;
    /**
     * Items of the category under equipTabCursor, fetched again after every use, discard or
     * category change.
     */
    private Equipment2[] equipList;
    /**
     * Row highlighted on the last render. renderInventory clears it and sets it each frame, and
     * update() acts on it when confirm is pressed.
     */
    private Equipment2 selectedEquip;
    private MenuCursor equipListCursor;
    /**
     * Cursor over the two item categories whose labels are in categoryLabels.
     */
    private MenuCursor equipTabCursor;
    /**
     * One popup flag shared by the skill, equipment and item panels. Each panel's update branch
     * checks it before anything else, so an open popup takes all input.
     */
    private boolean contextMenuOpen;
    /**
     * True while the cursor is in the item rows, false while it is on the category tabs.
     */
    private boolean equipListMode;
    /**
     * Set from the skill or item popup. While it is true, update() hands all keys to select() and
     * the panel draws the hotkey bar over itself.
     */
    private boolean hotkeyMode;
    /**
     * Labels for the two categories; only indices 0 and 1 are drawn.
     */
    private String[] categoryLabels = { "药品", "特殊物品", "" };
    private int equipDescScroll;
    /**
     * Cursor over the six hotkey slots. It is reset each time hotkey picking starts.
     */
    private MenuCursor hotkeyCursor = new MenuCursor(6, 6, true);

    private int[][] shopLayout;
    /**
     * Entries right after the panel id. One of them is drawn in the description box for price
     * bytes 100/101 or 102/103.
     */
    private static final int shopBuyIcon = shopPanelId + 1;
    private static final int shopSellIcon = shopPanelId + 2;
    private MenuCursor shopCursor;
    /**
     * Description of the row last drawn as highlighted. It keeps its value after the highlight
     * moves off screen, and stays null until the first highlighted row is drawn.
     */
    private String shopDescText;
    private String[] shopItemNames;
    /**
     * Price bytes, parallel to shopItemNames and shopItemDescs. Values of 100 and above change how
     * a row is drawn.
     */
    private byte[] shopItemPrices;
    private String[] shopItemDescs;
    private int shopDescScroll;

    /**
     * Entries 1 and 2 are blank because renderOptions replaces them with the current music and
     * sound state.
     */
    private static final String[] optionLabels =
    { "帮助", "", "", "返回主菜单" };
    private int[][] optionsLayout;
    /**
     * Cursor over the four option rows, reset by initOptions.
     */
    private MenuCursor optionsCursor = new MenuCursor(4, 4, true);
    /**
     * While true, update() ignores input on the options tab and renderOptions keeps the help
     * dialog on screen.
     */
    private boolean helpShown;
    /**
     * While true, update() waits for the accept key or cancel, and renderOptions draws the
     * question over the whole screen.
     */
    private boolean confirmReturnShown;

    /**
     * Cursor-sprite state shared by every instance. mouseX/mouseY is the target set by
     * setMousePosition, and lastMouseX/lastMouseY is the drawn position that renderTrail moves
     * toward it. stepX/stepY is the move per frame, derived from stepAngle.
     */
    private static int lastMouseX;
    private static int lastMouseY;
    private static int mouseX;
    private static int mouseY;
    private static int stepX;
    private static int stepY;
    private static int stepAngle;
    /**
     * Drawn positions, newest in row 0. With a single row, the shift loop in renderTrail copies
     * nothing and only row 0 is drawn.
     */
    private static int[][] trailPoints = new int[1][2];
    /**
     * Current animation frame of the trail sprite; it wraps at the sprite's cell count.
     */
    private static int trailIndex;
    /**
     * enter() sets it and exit() clears it; renderTrail draws and moves nothing while it is false.
     */
    private static boolean trailActive = false;
    /**
     * One popup shared by all panels. Its entries are rebuilt on each confirm, and its position is
     * set during render by whichever highlighted cell owns it.
     */
    private static PopupMenu popupMenu = new PopupMenu();

    static {
        // these option lists are built but never used
        String[] skillContextMenu = { "详细", "快捷键" };
        String[] itemContextMenu = { "装备", "丢弃" };
    }

    /**
     * Loads bank 2 so the main layout cells exist before enter() reads rows 3 and 10. enter()
     * repeats the load only after exit() has released the bank.
     */
    public MenuScreen() {
        SpriteBank.load(2, -1, -1);
        mainLayout = SpriteRenderer.getCells(menuLayoutMain);
    }

    /**
     * Runs all six init methods, so every panel's cursor, list and scroll offset start fresh each
     * time the menu opens. All of them centre on mainLayout row 9, which the reload above
     * guarantees is present.
     */
    public final void enter() {
        // The tab layout comes from mainLayout, which the constructor loads and exit() drops with
        // its bank, so entering again loads both anew. enter() reads frames 10 and 3 of it before
        // any panel is set up.
        if (mainLayout == null) {
            SpriteBank.load(2, -1, -1);
            mainLayout = SpriteRenderer.getCells(menuLayoutMain);
        }
        titleArea = mainLayout[10];
        mainMenuCursor = new MenuCursor(tabLayoutIds.length, 6, true);
        trailActive = true;
        // offsets is a scratch cell inherited from SpriteRenderer. Here it is the first tab cell,
        // and the cursor sprite jumps straight to its bottom-right corner (x + width, y + height)
        // without gliding.
        offsets = mainLayout[3];
        setMousePosition( offsets[1] + offsets[3],  offsets[2] + offsets[4], true);
        initAttributes();
        initSkills();
        initEquipment();
        initInventory();
        initShop();
        initOptions();
    }

    /**
     * Drops panel data and releases bank 2. Fields left set here, such as itemList, equipList,
     * optionsLayout and the cursors built at construction, are rebuilt or reset by enter() before
     * they are read again. equipCursor is nulled so refreshItemList creates it anew.
     */
    public final void exit() {
        mainLayout = null;
        // Stops renderTrail from drawing the cursor sprite once the menu is closed.
        trailActive = false;
        attributeLayout = null;
        attributeIds = null;
        skillLayout = null;
        skillSlotRows = null;
        skillMenuCursor = null;
        equipmentLayout = null;
        equipCursor = null;
        itemCursor = null;
        compareStats = null;
        compareStatIds = null;
        inventoryLayout = null;
        shopLayout = null;
        shopCursor = null;
        SpriteBank.release(2, -1, -1);
    }

    /**
     * Returns 0 to stay in the menu. It returns -1 after cancel on the tab bar, once the session
     * has been sent to PLAY, and -2 after the return-to-main-menu question is accepted in the
     * options panel. Every case of the panel switch returns, so the tab-bar code below runs only
     * while menuActive is false.
     */
    public final byte update() {
        // Cast to GameWorld so the tab-bar code can call goTo with its PANEL and PLAY states.
        GameWorld session = (GameWorld) GameSession.current();
        if (menuActive) {
            switch (mainMenuCursor.getIndex()) {
                // Cursor indices -2 and -1 are handled before the tabs: at -2 only cancel does
                // anything, returning to the tab bar, and at -1 all input is ignored.
                case -2:
                    if (Input.isPressed(Input.cancel)) {
                        Input.consume();
                        menuActive = false;
                    }
                    return 0;
                case -1:
                    return 0;
                case 0:
                    // In the list panels, key code 2 steps forward and 1 steps back; on the tab
                    // bar, 8 and 4 do the same.
                    if (Input.isPressed(2)) {
                        Input.consume();
                        selectedAttribute++;
                        // selectedAttribute cycles over the 6 attributeIds, wrapping in both
                        // directions.
                        if (selectedAttribute >= attributeIds.length) {
                            selectedAttribute = 0;
                        }
                        descScroll = 0;
                    }
                    if (Input.isPressed(1)) {
                        Input.consume();
                        selectedAttribute--;
                        if (selectedAttribute < 0) {
                            selectedAttribute = (byte) (attributeIds.length - 1);
                        }
                        descScroll = 0;
                    }
                    if (Input.isPressed(Input.cancel)) {
                        Input.consume();
                        menuActive = false;
                    }
                    return 0;
                case 1:
                    // select() takes all input while a hotkey slot is being picked. It returns
                    // true once the player confirms a slot or cancels, which ends the mode.
                    if (hotkeyMode) {
                        if (select(selectedSkill)) {
                            hotkeyMode = false;
                        }
                        return 0;
                    }
                    if (contextMenuOpen) {
                        // A poll() result of 1 means an entry was chosen, and its id is in
                        // popupMenu.selected; 2 closes the popup; any other result keeps it open.
                        // The skill popup only ever holds id 0.
                        switch (popupMenu.poll()) {
                            case 1:
                                switch (popupMenu.selected) {
                                    case 0:
                                        hotkeyMode = true;
                                        hotkeyCursor.reset();
                                        contextMenuOpen = false;
                                        return 0;
                                    default:
                                        return 0;
                                }
                            case 2:
                                contextMenuOpen = false;
                                return 0;
                            default:
                                return 0;
                        }
                    } else {
                        if (Input.isPressed(1)) {
                            Input.consume();
                            skillMenuCursor.prev();
                            // The guard keeps an empty card list from being indexed.
                            // skillDescScroll is still reset.
                            if (skillList.length > 0) {
                                selectedSkill = skillList[skillMenuCursor.getIndex()];
                            }
                            skillDescScroll = 0;
                        }
                        if (Input.isPressed(2)) {
                            Input.consume();
                            skillMenuCursor.next();
                            if (skillList.length > 0) {
                                selectedSkill = skillList[skillMenuCursor.getIndex()];
                            }
                            skillDescScroll = 0;
                        }
                        if (Input.isPressed(Input.confirm)) {
                            Input.consume();
                            // Only a hotkeyable skill opens the popup. Its single entry carries id
                            // 0, which the branch above turns into hotkey mode.
                            if (selectedSkill != null && selectedSkill.hotkeyable) {
                                popupMenu.clear();
                                contextMenuOpen = true;
                                popupMenu.add( "快捷键", 0);
                            }
                        }
                        if (Input.isPressed(Input.cancel)) {
                            Input.consume();
                            menuActive = false;
                        }
                        return 0;
                    }
                case 2:
                    if (contextMenuOpen) {
                        switch (popupMenu.poll()) {
                            case 1:
                                // Equipment popup ids: 0 equips the candidate into the slot under
                                // itemCursor, and 1 drops one unit of it.
                                switch (popupMenu.selected) {
                                    case 0:
                                        // After the change, refreshItemList fetches the slot's
                                        // candidates again so equipCursor's count matches. Closing
                                        // the sub-menu sends the next render back to the slot
                                        // column.
                                        Player.instance.equip(selectedItem, (byte) itemCursor.getIndex());
                                        refreshItemList();
                                        contextMenuOpen = false;
                                        equipSubMenuOpen = false;
                                        return 0;
                                    case 1:
                                        // After dropping, the list is fetched again. The sub-menu
                                        // closes only if nothing is left, and otherwise the cursor
                                        // stays in the list.
                                        GameTables.dropItem( selectedItem.getId(), 1);
                                        refreshItemList();
                                        contextMenuOpen = false;
                                        if (itemList.length == 0) {
                                            equipSubMenuOpen = false;
                                        }
                                        return 0;
                                    default:
                                        return 0;
                                }
                            case 2:
                                contextMenuOpen = false;
                                return 0;
                            default:
                                return 0;
                        }
                    } else {
                        if (equipSubMenuOpen) {
                            if (Input.isPressed(1)) {
                                Input.consume();
                                equipCursor.prev();
                                itemDescScroll = 0;
                            }
                            if (Input.isPressed(2)) {
                                Input.consume();
                                equipCursor.next();
                                itemDescScroll = 0;
                            }
                            if (Input.isPressed(Input.cancel)) {
                                Input.consume();
                                equipSubMenuOpen = false;
                            }
                            // The popup is rebuilt each time, with ids 0 and 1 matching the
                            // dispatch in the branch above. selectedItem is the candidate render()
                            // stored for the highlighted row.
                            if (Input.isPressed(Input.confirm)) {
                                Input.consume();
                                contextMenuOpen = true;
                                popupMenu.clear();
                                popupMenu.add( "装备", 0);
                                popupMenu.add( "丢弃", 1);
                            }
                            return 0;
                        } else {
                            // Moving to another slot fetches that slot's candidates, which keeps
                            // equipCursor's count in step with the slot under itemCursor.
                            if (Input.isPressed(1)) {
                                Input.consume();
                                itemCursor.prev();
                                refreshItemList();
                                itemDescScroll = 0;
                            }
                            if (Input.isPressed(2)) {
                                Input.consume();
                                itemCursor.next();
                                refreshItemList();
                                itemDescScroll = 0;
                            }
                            // The candidate list opens only when the highlighted slot has at least
                            // one candidate.
                            if (Input.isPressed(Input.confirm)) {
                                Input.consume();
                                if (itemList.length > 0) {
                                    equipSubMenuOpen = true;
                                }
                            }
                            // Key code 16 unequips the highlighted slot, but only when render()
                            // last found an item there.
                            if (Input.isPressed(16)) {
                                Input.consume();
                                if (equippedItem != null) {
                                    Player.instance.unequip( (byte) itemCursor.getIndex() );
                                    refreshItemList();
                                }
                            }
                            if (Input.isPressed(Input.cancel)) {
                                menuActive = false;
                            }
                            return 0;
                        }
                    }
                case 3:
                    if (hotkeyMode) {
                        if (select( selectedEquip)) {
                            hotkeyMode = false;
                        }
                        return 0;
                    } else {
                        if (contextMenuOpen) {
                            switch (popupMenu.poll()) {
                                case 1:
                                    // Item popup ids: 0 uses the item, 1 starts hotkey picking,
                                    // and 2 discards it. After a use or a discard, the category
                                    // list is fetched again, and the cursor leaves the rows if
                                    // none remain.
                                    switch (popupMenu.selected) {
                                        case 0:
                                            Player.instance.useItem( selectedEquip);
                                            refreshEquipList();
                                            contextMenuOpen = false;
                                            if (equipList.length <= 0) {
                                                equipListMode = false;
                                            }
                                            return 0;
                                        case 1:
                                            hotkeyMode = true;
                                            hotkeyCursor.reset();
                                            contextMenuOpen = false;
                                            return 0;
                                        case 2:
                                            GameTables.discard( selectedEquip);
                                            refreshEquipList();
                                            contextMenuOpen = false;
                                            if (equipList.length <= 0) {
                                                equipListMode = false;
                                            }
                                            return 0;
                                        default:
                                            return 0;
                                    }
                                case 2:
                                    contextMenuOpen = false;
                                    return 0;
                                default:
                                    return 0;
                            }
                        } else {
                            if (equipListMode) {
                                if (Input.isPressed(1)) {
                                    Input.consume();
                                    // Stepping back from the first row returns the cursor to the
                                    // category tabs instead of moving the list cursor.
                                    if (equipListCursor.getIndex() == 0) {
                                        equipListMode = false;
                                    } else {
                                        equipListCursor.prev();
                                        if (equipList.length > 0) {
                                            // The description scroll resets only when a row exists
                                            // to select.
                                            selectedEquip = equipList[equipListCursor.getIndex()];
                                            equipDescScroll = 0;
                                        }
                                    }
                                }
                                if (Input.isPressed(2)) {
                                    equipListCursor.next();
                                    Input.consume();
                                    if (equipList.length > 0) {
                                        selectedEquip = equipList[equipListCursor.getIndex()];
                                        equipDescScroll = 0;
                                    }
                                }
                                // The popup is built from the item's flags: use if canUse, hotkey
                                // if canHotkey, and discard unless kind is 1. If none of them
                                // apply, nothing is added and the popup stays closed.
                                if (Input.isPressed(Input.confirm)) {
                                    Input.consume();
                                    if (selectedEquip != null) {
                                        popupMenu.clear();
                                        if (selectedEquip.canUse) {
                                            popupMenu.add( "使用", 0);
                                        }
                                        if (selectedEquip.canHotkey) {
                                            popupMenu.add( "快捷键", 1);
                                        }
                                        if (selectedEquip.kind != 1) {
                                            popupMenu.add( " 丢弃 ", 2);
                                        }
                                        if (popupMenu.size() > 0) {
                                            contextMenuOpen = true;
                                        }
                                    }
                                }
                                if (Input.isPressed(Input.cancel)) {
                                    Input.consume();
                                    equipListMode = false;
                                }
                                return 0;
                            } else {
                                if (Input.isPressed(Input.cancel)) {
                                    Input.consume();
                                    menuActive = false;
                                }
                                // Keys 4 and 8 switch category, and the list is fetched again so
                                // the rows and equipListCursor's count match the new category.
                                if (Input.isPressed(4)) {
                                    equipTabCursor.prev();
                                    refreshEquipList();
                                    Input.consume();
                                }
                                if (Input.isPressed(8)) {
                                    equipTabCursor.next();
                                    refreshEquipList();
                                    Input.consume();
                                }
                                // Either confirm or key 2 moves the cursor into the rows, but only
                                // when the category has items.
                                if (Input.isPressed(Input.confirm)
                                        || Input.isPressed(2)) {
                                    Input.consume();
                                    if (equipList.length > 0) {
                                        equipListMode = true;
                                    }
                                }
                                return 0;
                            }
                        }
                    }
                // This panel only scrolls its list and has no confirm action.
                case 4:
                    if (Input.isPressed(Input.cancel)) {
                        Input.consume();
                        menuActive = false;
                    }
                    if (Input.isPressed(1)) {
                        Input.consume();
                        shopCursor.prev();
                        shopDescScroll = 0;
                    }
                    if (Input.isPressed(2)) {
                        Input.consume();
                        shopCursor.next();
                        shopDescScroll = 0;
                    }
                    return 0;
                case 5:
                    // While help is open, none of the options input below runs. renderOptions
                    // clears helpShown when the dialog returns 1.
                    if (!helpShown) {
                        if (confirmReturnShown) {
                            // Key code 4096 accepts the return and makes update() report -2.
                            // Cancel only closes the question.
                            if (Input.isPressed(4096)) {
                                Input.consume();
                                confirmReturnShown = false;
                                return -2;
                            } else {
                                if (Input.isPressed(Input.cancel)) {
                                    Input.consume();
                                    confirmReturnShown = false;
                                }
                                return 0;
                            }
                        } else {
                            if (Input.isPressed(1)) {
                                optionsCursor.prev();
                                Input.consume();
                            }
                            if (Input.isPressed(2)) {
                                optionsCursor.next();
                                Input.consume();
                            }
                            if (Input.isPressed(Input.confirm)) {
                                // Row 0 opens help, rows 1 and 2 toggle music and sound, and row 3
                                // asks before returning to the main menu.
                                switch (optionsCursor.getIndex()) {
                                    case 0:
                                        helpShown = true;
                                        MainMenu.loadPanel();
                                        break;
                                    case 1:
                                        if (Audio.isMusicOn()) {
                                            Audio.disableMusic();
                                        } else {
                                            Audio.enableMusic();
                                        }
                                        break;
                                    case 2:
                                        if (Audio.isSoundOn()) {
                                            Audio.disableSound();
                                        } else {
                                            Audio.enableSound();
                                        }
                                        break;
                                    case 3:
                                        confirmReturnShown = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (Input.isPressed(Input.cancel)) {
                                Input.consume();
                                menuActive = false;
                            }
                        }
                    }
                    return 0;
                default:
                    return 0;
            }
        }
        // Reached only with menuActive false. Keys 8 and 4 move along the tabs, and the flag
        // records a move so the newly selected panel is rebuilt below.
        boolean cursorChanged = false;
        if (Input.isPressed(8)) {
            Input.consume();
            mainMenuCursor.next();
            cursorChanged = true;
        }
        if (Input.isPressed(4)) {
            Input.consume();
            mainMenuCursor.prev();
            cursorChanged = true;
        }
        // Confirm opens the panel and moves the session to its PANEL state. On tab 4, with
        // shopCursor.getScroll() at 0 or below, menuActive is cleared again at once, so input
        // stays on the tab bar while the session still changes state.
        if (Input.isPressed(Input.confirm)) {
            Input.consume();
            menuActive = true;
            if (mainMenuCursor.getIndex() == 4 && shopCursor.getScroll() <= 0) {
                menuActive = false;
            }
            session.goTo(GameWorld.PANEL);
        }
        // This runs after the cursor move, so the init method rebuilds the panel of the tab now
        // selected and resets its cursor and scroll state.
        if (cursorChanged) {
            switch (mainMenuCursor.getIndex()) {
                case 0:
                    initAttributes();
                    break;
                case 1:
                    initSkills();
                    break;
                case 2:
                    initEquipment();
                    break;
                case 3:
                    initInventory();
                    break;
                case 4:
                    initShop();
                    break;
                case 5:
                    initOptions();
                    break;
                default:
                    break;
            }
        }
        // Cancel on the tab bar hands control back to play and reports -1 to the caller.
        if (Input.isPressed(Input.cancel)) {
            Input.consume();
            session.goTo(GameWorld.PLAY);
            return -1;
        }
        return 0;
    }

    /**
     * Draws in a fixed order: the clipped background layout, two animated sprites, the tab bar,
     * the open panel, and finally the cursor sprite, so that it sits on top. frameTable and
     * offsets are inherited scratch fields, and each step points them at the cell table and cell
     * it draws next.
     */
    public final void render(Graphics2 g) {
        short[] visibleTabs = mainMenuCursor.getVisible();
        frameTable = mainLayout;
        offsets = frameTable[0];
        g.setColor(10401169);
        g.setClip(offsets[1], offsets[2], offsets[3], offsets[4]);
        SpriteRenderer.drawLayout(g, menuLayoutMain);
        offsets = frameTable[1];
        // Both sprites share animFrame. It is reduced modulo each sprite's cell count before use
        // and incremented once after. For example, with 4 and 3 cells, a counter of 5 becomes 1
        // for the first sprite and stays 1 for the second.
        SpriteRenderer.drawSprite(g, animBaseA + (animFrame %= SpriteRenderer.cellCount( animBaseA)), offsets);
        offsets = frameTable[2];
        SpriteRenderer.drawSprite(g, animBaseB + (animFrame %= SpriteRenderer.cellCount( animBaseB)), offsets);
        animFrame++;
        // The label box is twice the width of a full-width character, fitting the two-character
        // tab names. It is placed to the left of the tab's bottom-right corner.
        int tooltipWidth = Graphics2.charWidth('国') << 1;
        int lineH = Graphics2.lineHeight();
        for (int i = 0; i < visibleTabs.length; i++) {
            offsets = frameTable[i + 3];
            // Only the selected tab gets the animated frame and the label. While no panel is open,
            // this tab's corner steers the cursor sprite; once a panel is open, the panel's own
            // highlight steers it.
            if (visibleTabs[i] == mainMenuCursor.getIndex()) {
                SpriteRenderer.drawSprite(g, weaponFrameBase + (weaponFrame %= SpriteRenderer.cellCount( weaponFrameBase)), offsets);
                weaponFrame++;
                if (!menuActive) {
                    setMousePosition( offsets[1] + offsets[3],  offsets[2] + offsets[4], false);
                }
                g.setColor(255);
                g.fillRect( offsets[1] + offsets[3] - tooltipWidth,  offsets[2] + offsets[4] - 4, tooltipWidth, lineH, 160);
                g.setColor(16777215);
                g.drawString(( tabNames[ mainMenuCursor.getIndex()]),  offsets[1] + offsets[3] - tooltipWidth,  offsets[2] + offsets[4] - 6, 20);
            } else {
                SpriteRenderer.drawSprite(g, inactiveTabIcon, offsets);
            }
            SpriteRenderer.drawSprite(g, tabIconBase + visibleTabs[i], offsets);
        }
        switch (mainMenuCursor.getIndex()) {
            case 0:
                this.frameTable = attributeLayout;
                offsets = this.frameTable[1];
                SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 11107371, 0, 13541972, -1);
                offsets = attributeLayout[2];
                SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 15846277, 0, 16777215, -1);
                SpriteRenderer.drawSprite( g,  attrIconBase, mainLayout[9]);
                offsets = frameTable[3];
                // Flag 108 of the session selects which of two sprite frames fills cell 3.
                if (GameSession.current().getFlag((short) 108) == 0) {
                    SpriteRenderer.drawSprite( g,  attrIconBase + 1, offsets);
                } else {
                    SpriteRenderer.drawSprite( g,  attrIconBase + 2, offsets);
                }
                offsets = frameTable[4];
                SpriteRenderer.drawText( g, "方寒语", offsets, 3, 2162682, 0, 0);
                // Row i draws its label in cell attributeIds[i] and its value in the next cell.
                // For example, row 2 uses cells 9 and 10 and shows the realm name that stat 17
                // indexes.
                for (int i = 0; i < attributeIds.length; i++) {
                    byte frameIdx = attributeIds[i];
                    String label = "";
                    String valueText = "";
                    switch (i) {
                        case 0:
                            label = "生命";
                            valueText = Player.instance.getStat((short) 1) + "/" + Player.instance.getStat((short) 2);
                            break;
                        case 1:
                            label = "内力";
                            valueText = Player.instance.getStat((short) 3) + "/" + Player.instance.getStat((short) 16);
                            break;
                        case 2:
                            label = "境界";
                            valueText = GameTables.realmNames[Player.instance.getStat((short) 17)];
                            break;
                        case 3:
                            label = "内功";
                            valueText = Player.instance.getStat((short) 9) + "";
                            break;
                        case 4:
                            label = "攻击";
                            valueText = Player.instance.getStat((short) 5) + "";
                            break;
                        case 5:
                            label = "防御";
                            valueText = Player.instance.getStat((short) 6) + "";
                            break;
                        default:
                            break;
                    }
                    offsets = this.frameTable[frameIdx];
                    g.drawString(label, offsets[1] + offsets[3] / 2, offsets[2] + offsets[4] / 2 - Graphics2.lineHeight() / 2, 17, 16776960, 0);
                    offsets = this.frameTable[frameIdx + 1];
                    if (i == selectedAttribute) {
                        SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 16776960, 0, 16777215, -1);
                        if (menuActive) {
                            setMousePosition( offsets[1] + offsets[3],  offsets[2] + offsets[4], false);
                        }
                    } else {
                        SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 9869165, 0, 16777215, -1);
                    }
                    g.drawString(valueText, offsets[1] + 3, offsets[2] + offsets[4] / 2 - Graphics2.lineHeight() / 2, 20, 16777215, 0);
                }
                offsets = frameTable[2];
                g.setColor(0);
                // Rows 0 to 3 use descriptions 0 to 3, and rows 4 and 5 use descriptions 6 and 7,
                // so entries 4 and 5 are not reached by this lookup.
                int scrollLimit = g.drawWrapped( attributeDescriptions[selectedAttribute < 4 ? selectedAttribute : selectedAttribute + 2], descScroll, offsets[1] + 2, offsets[2] + 2, offsets[3] - 4, offsets[4] - 4, 1);
                // drawWrapped returns the scroll limit for this text. The offset falls by one each
                // frame and wraps to 0 once it drops below -limit. With a limit of 40, the text is
                // drawn at offsets 0 down to -40, then the offset becomes -41 and resets, a
                // 41-frame cycle.
                descScroll--;
                if (descScroll < -scrollLimit) {
                    descScroll = 0;
                }
                g.setColor(0);
                SpriteRenderer.drawText( g, "银两:" + GameTables.gold, titleArea, 3, 0, -1, 0);
                break;
            case 1:
                renderSkills(g);
                break;
            case 2:
                renderEquipment(g);
                break;
            case 3:
                renderInventory(g);
                break;
            case 4:
                renderShop(g);
                break;
            case 5:
                renderOptions(g);
                break;
            default:
                break;
        }
        renderTrail(g);
    }

    /**
     * Centres the attribute layout on the middle of mainLayout row 9 (x + width/2, y + height/2),
     * the same centre every panel's init uses. A panel at x 10, width 200 is centred on x 110.
     */
    private void initAttributes() {
        int centerX = mainLayout[9][1] + mainLayout[9][3] / 2;
        int centerY = mainLayout[9][2] + mainLayout[9][4] / 2;
        attributeLayout = SpriteRenderer.getCellsCentered( attrIconBase, centerX, centerY);
        // Cells 5, 7, 9, 11, 15 and 17 hold the six labels, and each value sits in the cell after
        // its label.
        attributeIds = new byte[]
        {
            5,  7,  9,  11,  15,  17
        };
        attributeDescriptions = new String[]
        {
            "主角当前血值。可通过药物、防具、境界来提升主角生命值。", "主角当前内力。数值由内力强度决定。数值显示说明：当前使用值/变动上限值/最大上限值。",
            "主角当前所处境界。总共分为五个境界，每提升一层境界，会获得生命值、内力强度3倍增长。", "主角当前内力强度。影响人物的内力值、内力恢复速度、攻击力、护体罩。内力强度数值越高则人物越强。",
            "主角当前内力恢复速度。由内力强度决定。", "主角当前护体罩值。可以吸收敌人的攻击。其数值多少由内力强度决定。",
            "主角当前基础攻击。由装备增加的数值决定。施展武功时，用来计算武功威力。", "主角当前防御力。能减少对等数值的伤害。"
        };
        descScroll = 0;
    }

    /**
     * Copies the player's cards into skillList in order and builds a cursor over them with five
     * visible rows. With no cards, the list is empty and selectedSkill is not written.
     */
    private void initSkills() {
        int centerX = mainLayout[9][1] + mainLayout[9][3] / 2;
        int centerY = mainLayout[9][2] + mainLayout[9][4] / 2;
        skillLayout = SpriteRenderer.getCellsCentered( skillPanelId, centerX, centerY);
        skillList = new Item[Player.instance.cards.size()];
        for (int i = 0; i < skillList.length; i++) {
            // Each element of Player.instance.cards is cast to Item, so the vector must hold only
            // Item instances.
            skillList[i] = ((Item) Player.instance.cards.elementAt(i));
        }
        skillMenuCursor = new MenuCursor(skillList.length, 5, false);
        new MenuCursor(2, 2, true);
        skillSlotRows = new byte[]
        {
            7,  9,  11,  13,  15
        };
        SpriteRenderer.setMetrics(menuRowHeights);
        if (skillList.length > 0) {
            selectedSkill = skillList[skillMenuCursor.getIndex()];
        }
    }

    /**
     * Cells 1 and 2 are the frame and description boxes, and cell 0 holds the panel sprite. Cells
     * 3 to 6 form two heading/value pairs whose values appear only while flag 108 is 0. Skill rows
     * start at skillSlotRows, and cell 17 holds the scroll indicator.
     */
    private void renderSkills(Graphics2 g) {
        frameTable = skillLayout;
        offsets = frameTable[1];
        SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 11107371, 0, 13541972, -1);
        offsets = frameTable[2];
        SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 15846277, 0, 16777215, -1);
        offsets = frameTable[0];
        SpriteRenderer.drawSprite( g,  skillPanelId, offsets);
        offsets = frameTable[3];
        SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 8877376, 0, -1, -1);
        g.drawString("内功心法", offsets[1] + offsets[3] / 2, offsets[2] + offsets[4] / 2 - Graphics2.lineHeight() / 2, 17, 16777215, 0);
        offsets = frameTable[4];
        SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 9869165, 0, 16777215, -1);
        if (GameSession.current().getFlag((short) 108) == 0) {
            SpriteRenderer.drawText( g, "诸天神功", offsets, 3, 16777215, 0, 0);
        }
        offsets = frameTable[5];
        SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 8877376, 0, -1, -1);
        g.drawString("武功剑诀", offsets[1] + offsets[3] / 2, offsets[2] + offsets[4] / 2 - Graphics2.lineHeight() / 2, 17, 16777215, 0);
        offsets = frameTable[6];
        SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 9869165, 0, 16777215, -1);
        if (GameSession.current().getFlag((short) 108) == 0) {
            SpriteRenderer.drawText( g, "唯一剑诀", offsets, 3, 16777215, 0, 0);
        }
        short[] cursorIndices = skillMenuCursor.getVisible();
        for (int i = 0; i < cursorIndices.length; i++) {
            offsets = frameTable[skillSlotRows[i]];
            SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 0, -1, 16453217, -1);
            // Negative entries from getVisible mark rows past the end of the list; these are drawn
            // with a dash placeholder instead of a card.
            if (cursorIndices[i] >= 0) {
                skillList[cursorIndices[i]].draw( g,  offsets[1] + offsets[3] / 2,  offsets[2] + offsets[4] / 2);
                offsets = frameTable[skillSlotRows[i] + 1];
                // The highlighted row also anchors the popup 36 pixels left of its bottom-right
                // corner, but only while the panel is active and not in hotkey mode.
                if (cursorIndices[i] == skillMenuCursor.getIndex()) {
                    SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 16776960, 0, 16777215, -1);
                    if (menuActive && !hotkeyMode) {
                        setMousePosition( offsets[1] + offsets[3],  offsets[2] + offsets[4], false);
                        popupMenu.posX  =  offsets[1] + offsets[3] - 36;
                        popupMenu.posY  =  offsets[2] + offsets[4] - 3;
                    }
                } else {
                    SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 9869165, 0, 16777215, -1);
                }
                g.drawString(skillList[cursorIndices[i]].name, offsets[1] + offsets[3] / 2, offsets[2] + offsets[4] / 2 - Graphics2.lineHeight() / 2, 17, 16777215, 0);
            } else {
                offsets = frameTable[skillSlotRows[i] + 1];
                SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 9869165, 0, 16777215, -1);
                g.drawString("------", offsets[1] + offsets[3] / 2, offsets[2] + offsets[4] / 2 - Graphics2.lineHeight() / 2, 17, 16777215, 0);
            }
        }
        offsets = frameTable[17];
        // Scroll position, index and visible row count go to drawGrid, which draws the indicator
        // in cell 17.
        SpriteRenderer.drawGrid( g,  skillMenuCursor.getScroll(), skillMenuCursor.getIndex(), skillMenuCursor.getVisibleRows(), offsets);
        offsets = frameTable[2];
        if (skillList.length > 0) {
            String desc = skillList[skillMenuCursor.getIndex()].description;
            g.setColor(0);
            int scrollLimit = g.drawWrapped(desc, skillDescScroll, offsets[1] + 3, offsets[2] + 3, offsets[3] - 7, offsets[4] - 7, 1);
            skillDescScroll--;
            if (skillDescScroll < -scrollLimit) {
                skillDescScroll = 0;
            }
        }
        // The popup and hotkey bar are drawn after the list so that they appear over it.
        if (contextMenuOpen) {
            popupMenu.draw(g);
        }
        if (hotkeyMode) {
            renderInventoryHotkeys(g);
        }
    }

    /**
     * itemCursor is rebuilt, so the panel always opens on slot 0, and refreshItemList then fetches
     * that slot's candidates.
     */
    private void initEquipment() {
        int centerX = mainLayout[9][1] + mainLayout[9][3] / 2;
        int centerY = mainLayout[9][2] + mainLayout[9][4] / 2;
        equipmentLayout = SpriteRenderer.getCellsCentered( equipmentPanelId, centerX, centerY);
        itemCursor = new MenuCursor(4, 4, true);
        new MenuCursor(2, 2, true);
        // There is one row for the equipped item and one for the candidate. The five columns line
        // up with atk..hpBonus and with compareStatIds.
        compareStats = new int[2][5];
        compareStatIds = new byte[]
        {
            2,  5,  6,  15,  18
        };
        SpriteRenderer.setMetrics(menuRowHeights);
        refreshItemList();
    }

    /**
     * Fetches the candidates for the slot under itemCursor. The first call creates equipCursor
     * with that count and four visible rows; later calls only change its count, keeping the cursor
     * object render() reads.
     */
    private void refreshItemList() {
        itemList = GameTables.listEquipment((byte) itemCursor.getIndex());
        if (equipCursor == null) {
            equipCursor = new MenuCursor(itemList.length, 4, false);
            return;
        }
        equipCursor.setCount((short) itemList.length);
    }

    /**
     * Cells 3 to 6 hold slot names and cells 7 to 10 slot icons. Cells 11 to 15 hold the five
     * stats, 16 to 27 hold four candidate rows of three cells each, and cell 28 holds the scroll
     * indicator.
     */
    private void renderEquipment(Graphics2 g) {
        frameTable = equipmentLayout;
        SpriteRenderer.drawText( g, "按0键卸下当前装备", titleArea, 3, 0, -1, 0);
        offsets = frameTable[1];
        SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 11107371, 0, 13541972, -1);
        offsets = frameTable[2];
        SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 15846277, 0, 16777215, -1);
        offsets = frameTable[0];
        SpriteRenderer.drawSprite( g,  equipmentPanelId, offsets);
        for (int i = 0; i < 4; i++) {
            // While the player browses slots, the highlighted slot's item becomes detailItem and
            // selectedItem is cleared, which switches the stat column back to plain values.
            if (i == itemCursor.getIndex()) {
                g.setColor(16776960);
                if (menuActive && !equipSubMenuOpen) {
                    detailItem = Player.instance.getEquipment((byte) i);
                    selectedItem = null;
                }
                // equippedItem and detailItem are assigned during rendering, not in update(). The
                // unequip key in update() acts on whatever the last frame stored here.
                equippedItem = Player.instance.getEquipment((byte) i);
            } else {
                g.setColor(16777215);
            }
            Equipment equip;
            if ((equip = Player.instance.getEquipment((byte) i)) != null) {
                offsets = frameTable[i + 3];
                SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 9869165, 0, 16777215, -1);
                SpriteRenderer.drawText( g, equip.name, offsets, 3, -1, 0, 0);
                // The icon cell of the same slot lies four cells after its name cell.
                offsets = frameTable[i + 3 + 4];
                equip.draw( g,  offsets[1] + offsets[3] / 2,  offsets[2] + offsets[4] / 2);
            } else {
                offsets = frameTable[i + 3];
                SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 9869165, 0, 16777215, -1);
                SpriteRenderer.drawText( g, noEquipLabels[i], offsets, 3, -1, 0, 0);
            }
            if (i == itemCursor.getIndex() && !equipSubMenuOpen && menuActive) {
                offsets = frameTable[i + 3];
                setMousePosition( offsets[1] + offsets[3],  offsets[2] + offsets[4], false);
            }
        }
        int compareColor = 16777215;
        if (selectedItem != null) {
            compareStats[0][0] = equippedItem != null ? equippedItem.atk : 0;
            compareStats[0][1] = equippedItem != null ? equippedItem.def : 0;
            compareStats[0][2] = equippedItem != null ? equippedItem.spd : 0;
            compareStats[0][3] = equippedItem != null ? equippedItem.mp : 0;
            compareStats[0][4] = equippedItem != null ? equippedItem.hpBonus : 0;
            compareStats[1][0] = selectedItem != null ? selectedItem.atk : 0;
            compareStats[1][1] = selectedItem != null ? selectedItem.def : 0;
            compareStats[1][2] = selectedItem != null ? selectedItem.spd : 0;
            compareStats[1][3] = selectedItem != null ? selectedItem.mp : 0;
            compareStats[1][4] = selectedItem != null ? selectedItem.hpBonus : 0;
            for (int i = 0; i < compareStatIds.length; i++) {
                // Row 0 holds the equipped item and row 1 the candidate. The three
                // colours mark the candidate as lower than, equal to or higher than what is worn.
                if (compareStats[0][i] > compareStats[1][i]) {
                    compareColor = 16711680;
                } else if (compareStats[0][i] == compareStats[1][i]) {
                    compareColor = 0;
                } else if (compareStats[0][i] < compareStats[1][i]) {
                    compareColor = 65280;
                }
                // This shows each stat as it would be after the swap: the current stat, minus the
                // worn item's value, plus the candidate's. With a stat of 50, a worn value of 10
                // and a candidate value of 14, the cell shows 54 in the colour for a higher value;
                // an empty slot counts as 0.
                int compareValue = Player.instance.getStat(compareStatIds[i]) - compareStats[0][i] + compareStats[1][i];
                offsets = frameTable[i + 11];
                SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 9869165, 0, 16777215, -1);
                g.setColor(compareColor);
                SpriteRenderer.drawText( g, compareValue + "", offsets, 10, -1, -1, 0);
            }
        } else {
            // With no candidate, the plain stats are drawn in one colour.
            for (int i = 0; i < compareStatIds.length; i++) {
                offsets = frameTable[i + 11];
                SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 9869165, 0, 16777215, -1);
                int statValue = Player.instance.getStat(compareStatIds[i]);
                g.setColor(0);
                SpriteRenderer.drawText( g, statValue + "", offsets, 10, -1, -1, 0);
            }
        }
        // Candidate rows start at cell 16 and take three cells each: icon, name and count. For
        // example, row 2 uses cells 22, 23 and 24.
        short[] cursorIndices = equipCursor.getVisible();
        for (int i = 0; i < 4; i++) {
            offsets = frameTable[16 + i * 3];
            SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 0, -1, 16711680, -1);
            offsets = frameTable[16 + i * 3 + 1];
            if (cursorIndices[i] == equipCursor.getIndex() && cursorIndices[i] >= 0) {
                SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 16776960, 0, 16777215, -1);
                // In the candidate list, the highlighted row becomes both detailItem and
                // selectedItem. These are what update() equips or drops and what the stat block
                // compares.
                if (equipSubMenuOpen && menuActive) {
                    setMousePosition( offsets[1] + offsets[3],  offsets[2] + offsets[4], false);
                    detailItem = itemList[cursorIndices[i]];
                    selectedItem = detailItem;
                }
                // The popup is anchored 24 pixels left of the highlighted row's bottom-right
                // corner.
                popupMenu.posX  =  offsets[1] + offsets[3] - 24;
                popupMenu.posY  =  offsets[2] + offsets[4] - 3;
            } else {
                SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 9869165, 0, 16777215, -1);
            }
            if (cursorIndices[i] >= 0) {
                offsets = frameTable[16 + i * 3];
                itemList[cursorIndices[i]].draw( g,  offsets[1] + offsets[3] / 2,  offsets[2] + offsets[4] / 2);
                offsets = frameTable[16 + i * 3 + 1];
                SpriteRenderer.drawText( g, itemList[cursorIndices[i]].name, offsets, 6, 16777215, 0, 4);
                offsets = frameTable[16 + i * 3 + 2];
                SpriteRenderer.drawText( g, "x" + itemList[cursorIndices[i]].count, offsets, 6, 16777215, 0, 0);
            }
        }
        offsets = frameTable[28];
        SpriteRenderer.drawGrid( g,  equipCursor.getScroll(), equipCursor.getIndex(), 4, offsets);
        if (detailItem != null) {
            offsets = frameTable[2];
            g.setColor(0);
            int scrollLimit = g.drawWrapped( detailItem.description, itemDescScroll, offsets[1] + 3, offsets[2] + 3, offsets[3] - 6, offsets[4] - 6, 1);
            itemDescScroll--;
            if (itemDescScroll < -scrollLimit) {
                itemDescScroll = 0;
            }
        }
        if (contextMenuOpen) {
            popupMenu.draw(g);
        }
    }

    /**
     * Opens on the first category and fetches its list. selectedEquip stays null until
     * renderInventory picks the highlighted row.
     */
    private void initInventory() {
        int centerX = mainLayout[9][1] + mainLayout[9][3] / 2;
        int centerY = mainLayout[9][2] + mainLayout[9][4] / 2;
        inventoryLayout = SpriteRenderer.getCellsCentered( inventoryPanelId, centerX, centerY);
        equipTabCursor = new MenuCursor(2, 2, true);
        refreshEquipList();
        selectedEquip = null;
    }

    /**
     * Fetches the items of the category under equipTabCursor. The first call creates
     * equipListCursor with five visible rows; later calls only change its count.
     */
    private void refreshEquipList() {
        equipList = GameTables.listEquipment2( ((byte) equipTabCursor.getIndex()));
        if (equipListCursor == null) {
            equipListCursor = new MenuCursor(equipList.length, 5, false);
            return;
        }
        equipListCursor.setCount((short) equipList.length);
    }

    /**
     * Cells 3 to 5 show health, the 3/4 stat pair, and stat 9. Cells 6 and 7 are the category
     * tabs, item rows start at cell 9 with three cells each, and cell 24 holds the scroll
     * indicator.
     */
    private void renderInventory(Graphics2 g) {
        frameTable = inventoryLayout;
        offsets = frameTable[1];
        SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 11107371, 0, 13541972, -1);
        offsets = frameTable[2];
        SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 15846277, 0, 16777215, -1);
        offsets = frameTable[0];
        SpriteRenderer.drawSprite( g,  inventoryPanelId, offsets);
        offsets = frameTable[3];
        SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 9869165, 0, 16777215, -1);
        SpriteRenderer.drawText( g, Player.instance.getStat((short) 1) + "/" + Player.instance.getStat((short) 2), offsets, 6, 16777215, 0, 4);
        offsets = frameTable[4];
        SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 9869165, 0, 16777215, -1);
        SpriteRenderer.drawText( g, Player.instance.getStat((short) 3) + "/" + Player.instance.getStat((short) 4), offsets, 6, 16777215, 0, 4);
        offsets = frameTable[5];
        SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 9869165, 0, 16777215, -1);
        SpriteRenderer.drawText( g, Player.instance.getStat((short) 9) + "", offsets, 6, 16777215, 0, 4);
        for (int i = 0; i < 2; i++) {
            offsets = frameTable[i + 6];
            if (i == equipTabCursor.getIndex()) {
                SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 54256, 0, 16777215, -1);
                SpriteRenderer.drawText( g, categoryLabels[i], offsets, 3, 16748288, 0, 0);
                // A category tab steers the cursor sprite and popup only while the rows and the
                // hotkey bar are not in use.
                if (menuActive && !equipListMode && !hotkeyMode) {
                    setMousePosition( offsets[1] + offsets[3],  offsets[2] + offsets[4], false);
                    popupMenu.posX  =  offsets[1] + offsets[3] - 36;
                    popupMenu.posY  =  offsets[2] + offsets[4] - 3;
                }
            } else {
                SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 3876098, 0, 11107371, -1);
                SpriteRenderer.drawText( g, categoryLabels[i], offsets, 3, 16777215, 0, 0);
            }
        }
        // This is cleared every frame and set again only if the highlighted index is on screen. An
        // empty list therefore leaves it null, and confirm in update() opens nothing.
        selectedEquip = null;
        short[] cursorIndices = equipListCursor.getVisible();
        for (int i = 0; i < cursorIndices.length; i++) {
            // Row i uses cells 9 + 3i to 11 + 3i for icon, name and count; row 4 ends at cell 23,
            // just before the indicator.
            offsets = frameTable[i * 3 + 9];
            SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 0, -1, 16711680, -1);
            if (cursorIndices[i] >= 0) {
                equipList[cursorIndices[i]].draw( g,  offsets[1] + offsets[3] / 2,  offsets[2] + offsets[4] / 2);
            }
            offsets = frameTable[i * 3 + 9 + 1];
            if (cursorIndices[i] >= 0 && cursorIndices[i] == equipListCursor.getIndex()) {
                SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 16776960, 0, 16777215, -1);
                selectedEquip = equipList[cursorIndices[i]];
                if (menuActive && equipListMode && !hotkeyMode) {
                    setMousePosition( offsets[1] + offsets[3],  offsets[2] + offsets[4], false);
                    popupMenu.posX  =  offsets[1] + offsets[3] - 36;
                    popupMenu.posY  =  offsets[2] + offsets[4] - 3;
                }
            } else {
                SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 9869165, 0, 16777215, -1);
            }
            if (cursorIndices[i] >= 0) {
                SpriteRenderer.drawText( g, equipList[cursorIndices[i]].icon, offsets, 6, 16777215, 0, 4);
                offsets = frameTable[i * 3 + 9 + 2];
                SpriteRenderer.drawText( g, "x" + equipList[cursorIndices[i]].count, offsets, 6, 16777215, 0, 0);
            }
        }
        offsets = frameTable[24];
        SpriteRenderer.drawGrid( g,  equipListCursor.getScroll(), equipListCursor.getIndex(), 5, offsets);
        if (selectedEquip != null) {
            offsets = frameTable[2];
            g.setColor(0);
            int scrollLimit = g.drawWrapped( selectedEquip.description, equipDescScroll, offsets[1] + 3, offsets[2] + 3, offsets[3] - 6, offsets[4] - 6, 1);
            equipDescScroll--;
            if (equipDescScroll < -scrollLimit) {
                equipDescScroll = 0;
            }
        }
        if (contextMenuOpen) {
            popupMenu.draw(g);
        }
        if (hotkeyMode) {
            renderInventoryHotkeys(g);
        }
    }

    /**
     * Draws the hotkey bar over the current panel. For each filled slot, info() gives an index
     * into the session's unitIds and an animation index, and that unit's sprite is drawn centred
     * in the slot. Entries of kind 0 also show their count near the bottom-right corner, and the
     * slot under hotkeyCursor steers the cursor sprite.
     */
    private void renderInventoryHotkeys(Graphics2 g) {
        SpriteRenderer.drawLayout(g, itemSlotPanelId);
        // This replaces frameTable with the hotkey panel cells. For that reason renderSkills and
        // renderInventory must call this method last, after every read of their own frameTable.
        frameTable = SpriteRenderer.getCells(itemSlotPanelId);
        for (int i = 0; i < GameTables.hotkeys.length; i++) {
            if (GameTables.hotkeys[i] != null) {
                byte[] hotkeyInfo = GameTables.hotkeys[i].info();
                byte unitIndex = hotkeyInfo[0];
                byte animIndex = hotkeyInfo[1];
                short unitId = GameSession.current().unitIds[unitIndex];
                UnitSprite unitSprite;
                if ((unitSprite = GameSession.current().getUnitSprite( unitId)) != null) {
                    offsets = frameTable[i];
                    unitSprite.draw(g, animIndex, 0,  offsets[1] + offsets[3] / 2,  offsets[2] + offsets[4] / 2, false);
                }
                if (GameTables.hotkeys[i].kind() == 0) {
                    g.setColor(0);
                    g.drawString( GameTables.hotkeys[i].count() + "", offsets[1] + offsets[3] - 12, offsets[2] + offsets[4] - 12, 40);
                }
            }
            if (i == hotkeyCursor.getIndex()) {
                offsets = frameTable[i];
                setMousePosition( offsets[1] + offsets[3],  offsets[2] + offsets[4], false);
            }
        }
    }

    /**
     * Handles one key per frame, in priority order: 4 and 8 move the slot cursor, confirm stores
     * chosen in the slot and refreshes the hotkey table, and cancel leaves without storing. A
     * return of true tells the caller to leave hotkey mode.
     */
    private boolean select(Hotkeyable chosen) {
        if (Input.isPressed(4)) {
            Input.consume();
            hotkeyCursor.prev();
        } else if (Input.isPressed(8)) {
            Input.consume();
            hotkeyCursor.next();
        } else {
            if (Input.isPressed(Input.confirm)) {
                Input.consume();
                GameTables.setHotkey((byte) hotkeyCursor.getIndex(), chosen);
                GameTables.refreshHotkeys();
                return true;
            } else if (Input.isPressed(Input.cancel)) {
                Input.consume();
                return true;
            }
        }
        return false;
    }

    /**
     * Reads three parallel arrays of names, price bytes and descriptions, then reorders all three
     * together so that one index still means the same entry in each.
     */
    private void initShop() {
        int centerX = mainLayout[9][1] + mainLayout[9][3] / 2;
        int centerY = mainLayout[9][2] + mainLayout[9][4] / 2;
        shopLayout = SpriteRenderer.getCellsCentered( shopPanelId, centerX, centerY);
        shopItemNames = GameTables.shopNames();
        shopItemPrices = GameTables.shopPrices();
        shopItemDescs = GameTables.shopDescs();
        shopCursor = new MenuCursor(shopItemNames.length, 6, false);
        // entries with a value below 100 move to the front, the rest keep their order at the back
        Vector sortedItems = new Vector();
        for (int i = 0; i < shopItemPrices.length; i++) {
            // Each entry is packed as three strings so the parallel values move as one unit. The
            // price survives the round trip because String.valueOf and Byte.parseByte cover the
            // full byte range.
            String[] entry = {shopItemNames[i], shopItemDescs[i], String.valueOf(shopItemPrices[i])};
            if (shopItemPrices[i] >= 100) {
                sortedItems.addElement(entry);
            } else {
                // Each low entry is inserted at index 0, so the low entries come out in reverse
                // order. For example, prices 5, 120, 7 become 7, 5, 120.
                sortedItems.insertElementAt(entry, 0);
            }
        }
        for (int i = 0; i < sortedItems.size(); i++) {
            String[] entry = (String[]) sortedItems.elementAt(i);
            shopItemNames[i] = entry[0];
            shopItemDescs[i] = entry[1];
            shopItemPrices[i] = Byte.parseByte(entry[2]);
        }
    }

    /**
     * Rows use cells 3 to 8, cell 9 holds the scroll indicator, and cell 2 the description box.
     */
    private void renderShop(Graphics2 g) {
        frameTable = shopLayout;
        offsets = frameTable[1];
        SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 11107371, 0, 13541972, -1);
        offsets = frameTable[2];
        SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 15846277, 0, 16777215, -1);
        offsets = frameTable[0];
        SpriteRenderer.drawSprite( g,  shopPanelId, offsets);
        short[] cursorIndices = shopCursor.getVisible();
        for (int i = 0; i < cursorIndices.length; i++) {
            offsets = frameTable[i + 3];
            if (cursorIndices[i] == shopCursor.getIndex() && cursorIndices[i] >= 0) {
                SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 16776960, 0, 16777215, -1);
                if (menuActive) {
                    setMousePosition( offsets[1] + offsets[3],  offsets[2] + offsets[4], false);
                }
            } else {
                SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 9869165, 0, 16777215, -1);
            }
            if (cursorIndices[i] >= 0) {
                // Price bytes of 100 or more get a different text colour. For the highlighted row,
                // 100/101 and 102/103 also place the matching icon 40 pixels left of and 20 pixels
                // above the description box's bottom-right corner.
                if (shopItemPrices[cursorIndices[i]] >= 100) {
                    SpriteRenderer.drawText( g, shopItemNames[cursorIndices[i]], offsets, 3, 13947080, 0, 0);
                } else {
                    SpriteRenderer.drawText( g, shopItemNames[cursorIndices[i]], offsets, 3, 16777215, 0, 0);
                }
                if (cursorIndices[i] == shopCursor.getIndex()) {
                    shopDescText = shopItemDescs[cursorIndices[i]];
                    if (shopItemPrices[cursorIndices[i]] == 100 || shopItemPrices[cursorIndices[i]] == 101) {
                        offsets = frameTable[2];
                        SpriteRenderer.drawSpriteAt( g,  shopBuyIcon, offsets[1] + offsets[3] - 40, offsets[2] + offsets[4] - 20);
                    } else if (shopItemPrices[cursorIndices[i]] == 102 || shopItemPrices[cursorIndices[i]] == 103) {
                        offsets = frameTable[2];
                        SpriteRenderer.drawSpriteAt( g,  shopSellIcon, offsets[1] + offsets[3] - 40, offsets[2] + offsets[4] - 20);
                    }
                }
            }
        }
        offsets = frameTable[9];
        SpriteRenderer.drawGrid( g,  shopCursor.getScroll(), shopCursor.getIndex(), 6, offsets);
        if (shopDescText != null) {
            offsets = frameTable[2];
            g.setColor(0);
            int scrollLimit = g.drawWrapped( shopDescText, shopDescScroll, offsets[1] + 3, offsets[2] + 3, offsets[3] - 6, offsets[4] - 6, 1);
            shopDescScroll--;
            if (shopDescScroll < -scrollLimit) {
                shopDescScroll = 0;
            }
        }
    }

    /**
     * Centres the options layout on the panel area and puts its cursor back on the first row.
     */
    private void initOptions() {
        int centerX = mainLayout[9][1] + mainLayout[9][3] / 2;
        int centerY = mainLayout[9][2] + mainLayout[9][4] / 2;
        optionsLayout = SpriteRenderer.getCellsCentered( optionsPanelId, centerX, centerY);
        optionsCursor.reset();
    }

    /**
     * Rows start at cell 2. The highlight sprite marks the selected row, and the cursor sprite is
     * steered to 5 pixels left of its right edge, at half its height.
     */
    private void renderOptions(Graphics2 g) {
        frameTable = optionsLayout;
        offsets = frameTable[1];
        SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 12296289, 0, 15324283, 10315051);
        offsets = frameTable[0];
        SpriteRenderer.drawSprite( g,  optionsPanelId, offsets);
        short[] cursorIndices = optionsCursor.getVisible();
        for (int i = 0; i < cursorIndices.length; i++) {
            offsets = frameTable[i + 2];
            SpriteRenderer.drawPanel( g,  offsets[1],  offsets[2],  offsets[3],  offsets[4], 9869165, 0, 16777215, -1);
            if (cursorIndices[i] == optionsCursor.getIndex()) {
                SpriteRenderer.drawSprite( g,  optionsHighlightId, offsets);
                if (menuActive) {
                    setMousePosition( offsets[1] + offsets[3] - 5,  offsets[2] + offsets[4] / 2, false);
                }
            }
            String label = optionLabels[i];
            if (i == 1) {
                label = Audio.isMusicOn() ? "音乐 开" : "音乐 关";
            } else if (i == 2) {
                label = Audio.isSoundOn() ? "音效 开" : "音效 关";
            }
            SpriteRenderer.drawText( g, label, offsets, 3, 3203569, 0, 0);
        }
        // The question is drawn over a 240 by 320 clip, with its two choices at the bottom-left
        // and bottom-right corners; update() decides which key accepts.
        if (confirmReturnShown) {
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.setColor(16777215);
            g.drawString("确认返回主菜单？", 120, 160, 3);
            g.drawString("确认", 0, 320, 36);
            g.drawString("取消", 240, 320, 40);
        }
        if (helpShown) {
            String helpText =
                    "<战斗操作>&方向键或数字2、4、6、8键控制主角移动&中间键或数字5键攻击&游戏中左软键调出系统菜单&"
                    + "<菜单操作>&方向键或数字2、4、6、8键移动光标；&左软键确认，右软键返回；";
            // The dialog is drawn every frame while help is open. helpShown stays true until
            // showDialog returns 1.
            helpShown = MainMenu.showDialog(g, "帮助", helpText, 1) != 1;
        }
    }

    /**
     * Sets where the cursor sprite should go; a target equal to the drawn position is ignored.
     * When immediate is set, the drawn position and every trail point jump there at once.
     * Otherwise only the target changes, and the step is re-aimed from the drawn position. Because
     * render() calls this every frame for the highlighted cell, the step is recomputed from
     * wherever the sprite has reached.
     */
    private static void setMousePosition(int x, int y, boolean immediate) {
        if (lastMouseX == x && lastMouseY == y) {
            return;
        }
        if (immediate) {
            mouseX = x;
            lastMouseX = x;
            mouseY = y;
            lastMouseY = y;
            for (int i = 0; i < trailPoints.length; i++) {
                trailPoints[i][0] = lastMouseX;
                trailPoints[i][1] = lastMouseY;
            }
            return;
        }
        mouseX = x;
        mouseY = y;
        // The angle from the drawn position to the target is turned into x and y offsets of radius
        // 30, which renderTrail adds once per frame.
        stepAngle = Probability.angle( mouseX - lastMouseX,  mouseY - lastMouseY);
        stepX = Probability.offsetX( 30, stepAngle);
        stepY = Probability.offsetY( 30, stepAngle);
    }

    /**
     * Draws first, then moves. Each trail point gets the current trail frame, the frame advances,
     * and the drawn position moves toward the target. Within 30 it snaps onto the target;
     * otherwise it adds one step. For example, from 60 away the first frame adds a step, and a
     * later frame snaps once 30 or less remains.
     */
    private static void renderTrail(Graphics2 g) {
        if (!trailActive) {
            return;
        }
        for (int i = trailPoints.length - 1; i >= 0; i--) {
            SpriteRenderer.drawSpriteAt( g,  trailIconBase + trailIndex, trailPoints[i][0], trailPoints[i][1]);
        }
        // The frame index wraps at the sprite's cell count, so with 4 cells it cycles 0, 1, 2, 3,
        // 0.
        trailIndex = ++trailIndex % SpriteRenderer.cellCount( trailIconBase);
        int distance;
        if ((distance = Probability.distance( mouseX - lastMouseX,  mouseY - lastMouseY)) > 0) {
            if (distance <= 30) {
                lastMouseX = mouseX;
                lastMouseY = mouseY;
            } else {
                lastMouseX += stepX;
                lastMouseY += stepY;
            }
        }
        // Older points take the position of the point before them, oldest last, before row 0 takes
        // the new drawn position.
        for (int i = trailPoints.length - 1; i >= 0; i--) {
            if (i - 1 >= 0) {
                trailPoints[i][0] = trailPoints[i - 1][0];
                trailPoints[i][1] = trailPoints[i - 1][1];
            }
        }
        trailPoints[0][0] = lastMouseX;
        trailPoints[0][1] = lastMouseY;
    }
}
