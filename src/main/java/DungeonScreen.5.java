/*
 * Runs a 128x128 screen as a state machine keyed by loadState. The states are splash screens (0),
 * scrolling intro text with a banner (1), the main menu (2), play (3), paged help (5), a
 * network-wait message (6) and game loading (7). update runs in two kinds of pass. When
 * super.graphics is null it reads keys and changes state; otherwise it draws the current state and
 * advances its animation counters. Fields such as counter, menuTimer, bonus and selectedOption
 * carry values between the two passes. Loading reads the "legend" record store and the table
 * resources, then hands play to updateFrame or handleKeys through cameraMode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class DungeonScreen
        extends GameCanvas {

    private byte mode;
    private String[] imageNames = {"", "f2.png"};
    private boolean active;
    private boolean canMoveRight;
    private short[] frames;
    private int frame = 0;
    private byte cheatBoost;        //作弊
    private final byte[][] animFramesA = {{0, 0, 1, 1, -2, 1, 1, -3, 0, 0, -1, 2, 1, -4},
            {1, 1, 1, 0, -2, 1, 0, -3, 0, 1, -1, 2, 1, -4}, {2, 2, 1, 0, -2, 1, 0, -3, 0, 0, -1, 2, 0, -4}, {5, 3}};
    /**
     * Screen state chosen by the switch in update; 4 has no case, so update does nothing in that
     * state.
     */
    public byte loadState = 0;
    /**
     * One image slot reused in turn by 0.png, 1.png and c.png; it is nulled before the next state
     * loads its own picture.
     */
    private Image image;
    private byte introStep;            //启动界面步骤
    private byte introTimer;
    private String loadingText = "网络传输中...";
    private byte dotTick;            //“…”计时器
    private boolean firstChapter;
    /**
     * Added to every banner RGB channel in drawBanner and moved by the same steps as slideMargin,
     * so the two always differ by 8 (starting 0 and 8).
     */
    private short scrollX = 0; //菜单背景色
    private short slideMargin = 8; //菜单条头尾部
    /**
     * Direction flag for drawBanner: true shrinks scrollX and slideMargin by 4 per frame, false
     * grows them by 2.
     */
    private boolean dialogOpen; //菜单条背景动画标志
    private boolean menuOpen;
    /**
     * In state 1 it counts up while the central strip opens, then is pinned to -1. In state 2 it
     * counts down to a floor of -81 and gates the menu rows appearing one by one.
     */
    private short counter; //动画计数器
    /**
     * Scroll offset passed to drawScrollList, rising by 2 per drawn frame; keys in state 1 are
     * ignored until it exceeds 4.
     */
    private short score; //开场文字滚动位置
    /**
     * Frames since the menu finished unfolding, capped at 8; a choice is accepted only once it is
     * above 7.
     */
    private short menuTimer;
    /**
     * Highlighted main-menu row, 0 to 3, wrapping at both ends.
     */
    private short bonus;
    private boolean gameOver;
    /**
     * Help page, kept between 1 and 10 without wrapping.
     */
    private short selectedOption = 1;
    /**
     * Help section 0 to 3 derived from selectedOption; it picks the heading label at menuLabels[10
     * + section].
     */
    private short previousOption = 0;
    private String[][] messages;
    private byte activeIndex = -1;
    private byte lastTouch = -1;
    private short activeSlot;
    private byte[][] npcDialog;
    private byte[][] scriptData;
    private boolean dataLoaded;
    private boolean scriptReady;
    /**
     * Row of scriptData used at load: 0 for a new game, otherwise whatever syncRecordStore((byte)
     * -99) leaves.
     */
    private byte saveSlot = -1;
    /**
     * -1 before the loading message is drawn and 0 after; in play, 0 routes update to updateFrame
     * and 1 to handleKeys.
     */
    private byte cameraMode = -1;
    private boolean inMenu;
    private byte messageTimer;
    public int cursor2 = 0;
    /**
     * canMove and canAttack default to true and are overwritten from bytes 1 and 0 of the first
     * "legend" record.
     */
    private boolean canMove = true;
    private boolean canAttack = true;
    public boolean needsRedraw = true;

    public final void update() throws Exception {
        // The first call after the screen was hidden only clears the flag. State 6 is marked for
        // redraw. Play with cameraMode 0 switches to key handling with inMenu set and messageTimer
        // reset.
        if (super.hidden) {
            super.hidden = false;
            if (loadState == 6) {
                needsRedraw = true;
                return;
            }
            if (loadState == 3 && cameraMode == 0) {
                inMenu = true;
                messageTimer = 0;
                cameraMode = 1;
            }
            return;
        }
        switch (loadState) {
            case 0: { //启动画面
                // Key pass: key 0x800000 skips both splash steps and goes straight to the intro.
                if (super.graphics == null) {
                    if (hasKey(0x800000, (byte) 1)) {
                        image = null;   
                        loadState = 1;
                        return;
                    }
                    break;
                }
                // introTimer is not reset between steps. Step 0 shows for draws 1 to 33 and ends
                // once it exceeds 32. Step 1 then ends when it exceeds 48, that is 16 more draws.
                introTimer++;
                switch (introStep) {
                    case 0: {
                        super.graphics.setColor(0xffffff);
                        super.graphics.fillRect(0, 0, 128, 128);
                        //移动互连 无限可能
                        if (image == null) {
                            byte[] data = readResource("0.png");
                            image = Image.createImage(data, 0, data.length);
                        }
                        super.graphics.drawImage(image, 64, 27, Graphics.TOP | Graphics.HCENTER);
                        super.graphics.setColor(0);
                        super.graphics.drawString("移动互连  无限可能", 64, 107, Graphics.TOP | Graphics.HCENTER);
                        if (introTimer > 32) {
                            introStep++;
                            byte[] data = readResource("1.png");
                            image = Image.createImage(data, 0, data.length);
                            return;
                        }
                        break;
                    }
                    case 1: {
                        super.graphics.setColor(0);
                        super.graphics.fillRect(0, 0, 128, 128);
                        //公司商标 和地址  
                        super.graphics.drawImage(image, 64, 24, Graphics.TOP | Graphics.HCENTER);
                        super.graphics.setColor(0xffffff);
                        super.graphics.drawString("示例游戏工作室", 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
                        super.graphics.drawString("开发出品", 64, 84, Graphics.BOTTOM | Graphics.HCENTER);
                        super.graphics.drawString("版 权 所 有", 64, 104, Graphics.BOTTOM | Graphics.HCENTER);
                        super.graphics.drawString("www.studio.example", 64, 124, Graphics.BOTTOM | Graphics.HCENTER);
                        if (introTimer > 48) {
                            image = null;   //公司商标 释放内存
                            RecordStore store = null;
                            RecordEnumeration enumeration = null;
                            try { //读取游戏配置
                                store = RecordStore.openRecordStore("legend", true);
                                enumeration = store.enumerateRecords(null, null, false);
                                // Only the first record is read, because of the break. An empty
                                // store keeps both defaults. A record shorter than two bytes
                                // throws, the catch swallows it, and any field already assigned
                                // keeps its new value.
                                for (; enumeration.hasNextElement();) {
                                    byte[] data = enumeration.nextRecord();
                                    canAttack = data[0] == 1;
                                    canMove = data[1] == 1;
                                    break;
                                }
                            } catch (Exception ex) {
                            } finally {
                                // Each cleanup call has its own catch, so a failure in destroy
                                // still lets closeRecordStore run.
                                try {
                                    enumeration.destroy();
                                } catch (Exception ex1) {
                                }
                                enumeration = null;
                                try {
                                    store.closeRecordStore();
                                } catch (Exception ex2) {
                                }
                                store = null;
                            }
                            loadState = 1;
                        }
                        break;
                    }
                }
                return;
            }
            case 1: { //提示界面
                if (image == null) {
                    byte[] data = readResource("c.png");
                    image = Image.createImage(data, 0, data.length);
                }
                if (super.graphics == null) {
                    // The first key after score passes 4 stops the scroll by setting menuOpen. A
                    // second key, accepted only once the banner frame has set counter to -1,
                    // starts the menu fold with counter 5.
                    if (score > 4 && !menuOpen && hasKey(0x800000, (byte) 1)) {
                        menuOpen = true;
                        return;
                    }
                    if (counter == -1 && menuOpen && hasKey(0x800000, (byte) 1)) {                          // 开始倒数动画
                        counter = 5;
                        loadState = 2;
                        cursor2 = 0;
                        return;
                    }                          
                    break;
                }
                super.graphics.setColor(0xd1c8a9);
                super.graphics.fillRect(0, 0, 128, 128);

                // counter is 0 when menuOpen first becomes true, so it rises 1 to 4 while the
                // strip opens. At 5 the else branch draws the banner and pins counter at -1, which
                // stops further increments.
                if (counter > -1 && menuOpen) {
                    counter++;
                    //中央图标
                    super.graphics.drawImage(image, 64, 54, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (!menuOpen) {
                    super.graphics.setClip(0, 0, 128, 128);
                    // drawScrollList may set menuOpen itself once every line has scrolled past,
                    // which has the same effect as a key press.
                    drawScrollList(dialogLines, 3, 10, 118, 108, score, 18);
                    score += 2;
                }
                //中央平面 对称展开、折叠
                if (counter < 5 && counter > -1) {
                    // The strip is centred on y=100 with height 4*counter and darkens as it grows.
                    // For counter 3 the colour is (231,225,207) and the rect spans y 94 to 106.
                    super.graphics.setColor(0xff - 4 * counter * 2, 0xff - 5 * counter * 2, 0xff - 8 * counter * 2);
                    super.graphics.fillRect(0, 100 - counter * 2, 128, counter * 4);
                } else {
                    //条幅
                    drawBanner(0x5b); 
                    //中央图标
                    super.graphics.drawImage(image, 64, 54, Graphics.VCENTER | Graphics.HCENTER);
                    super.graphics.setColor(36, 31, 12);
                    super.graphics.drawRect(0, 92, 128, 17);
                    super.graphics.setColor(124, 118, 104);
                    super.graphics.drawRect(0, 93, 128, 15);
                    super.graphics.drawRect(0, 91, 128, 19);
                    super.graphics.setColor(0xffffff);
                    super.graphics.drawString("按任意键继续...", 64, 94, Graphics.TOP | Graphics.HCENTER);
                    counter = -1;
                }
                break;
            }
            case 2: { //主菜单
                if (super.graphics == null) {
                    // Up keys move the highlight up with 0 wrapping to 3; down keys move it down
                    // with 3 wrapping to 0.
                    if (hasKey(0x1, (byte) 1) || hasKey(0x2000, (byte) 1)) {
                        bonus = (short) (bonus > 0 ? bonus - 1 : 3);
                    }
                    if (hasKey(0x2, (byte) 1) || hasKey(0x80000, (byte) 1)) {
                        bonus = (short) (bonus < 3 ? bonus + 1 : 0);
                    }
                    // Row 0 starts a new game (firstChapter true), row 1 loads a saved one, row 2
                    // opens help, and row 3 calls syncRecordStore((byte) -1) and stops the loop.
                    // The resets below make the menu unfold again when it is next shown.
                    if (menuTimer > 7 && (hasKey(0x10000, (byte) 1) || hasKey(0x200, (byte) 1) || hasKey(0x10, (byte) 1))) {
                        switch (bonus) {
                            case 0:
                            case 1:
                                firstChapter = bonus == 0;
                                loadState = 7;
                                cameraMode = -1;
                                break;
                            case 2:
                                loadState = 5;
                                break;
                            case 3: { //退出游戏
                                syncRecordStore((byte) -1);
                                super.running = false;
                                break;
                            }
                        }
                        bonus = 0;
                        counter = -1;
                        menuTimer = 0;
                        return;
                    }
                    break;
                }
                super.graphics.setColor(0xd1c8a9);
                super.graphics.setClip(0, 0, 128, 128);
                super.graphics.fillRect(0, 0, 128, 128);
                // Entered with counter 5, so the first draw makes it 4. At -79 it jumps to -81 and
                // then stays there.
                counter = (short) (counter > -79 ? counter - 1 : -81);
                //倒计时 中央平铺
                if (counter < 6 && counter > -1) {
                    super.graphics.setColor(0xff - 4 * counter * 2, 0xff - 5 * counter * 2, 0xff - 8 * counter * 2);
                    super.graphics.fillRect(0, 100 - counter * 2, 128, counter * 4);
                }
                // menuTimer starts climbing one per frame once counter is below -4, stopping at 8.
                if (counter < -4 && menuTimer < 8) {
                    menuTimer++;
                }
                // Rows appear staggered by both counters. gameOver is set per row to whether that
                // row is not the highlighted one, just before its panel is drawn. Rows show
                // menuLabels entries 0, 1, 3 and 5.
                if (counter < -5 && menuTimer > 2) {
                    gameOver = bonus != 0;
                    drawPanel(22, 22, 11); //选择框
                    drawOutlinedText(menuLabels[0], 39, 27, super.smallFont, 0xa29a7b, 0x343110, 3);
                }
                if (counter < -8 && menuTimer > 2) {
                    gameOver = bonus != 1;
                    drawPanel(44, 22, 11); //选择框
                    drawOutlinedText(menuLabels[1], 39, 50, super.smallFont, 0xa29a7b, 0x343110, 3);
                }
                if (counter < -11 && menuTimer > 4) {
                    gameOver = bonus != 2;
                    drawPanel(66, 22, 11); //选择框
                    drawOutlinedText(menuLabels[3], 39, 71, super.smallFont, 0xa29a7b, 0x343110, 3);
                }
                if (counter < -13 && menuTimer > 6) {
                    gameOver = bonus != 3;
                    drawPanel(88, 22, 11); //退出游戏 选择框
                    drawOutlinedText(menuLabels[5], 39, 93, super.smallFont, 0xa29a7b, 0x343110, 3);
                }

                super.graphics.setColor(0);
                super.graphics.drawString("Ver1.0", 126, 126, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            case 3: //游戏状态
                switch (cameraMode) {
                    case 0:
                        updateFrame();
                        return;
                    case 1:
                        handleKeys();
                        return;
                }
                return;
            case 5: {
                if (super.graphics == null) {
                    // Key 1024 returns to the menu and resets counter, menuTimer and the page, so
                    // the menu unfolds afresh.
                    if (hasKey(1024, (byte) 1)) {
                        loadState = 2; //主菜单
                        counter = -1;
                        menuTimer = 0;
                        selectedOption = 1;
                        cursor2 = 0;
                    }
                    if ((hasKey(0x1, (byte) 1) || hasKey(0x2000, (byte) 1)) && selectedOption > 1) {
                        selectedOption--;
                    }
                    if ((hasKey(0x2, (byte) 1) || hasKey(0x80000, (byte) 1)) && selectedOption < 10) {
                        selectedOption++;
                        return;
                    }
                    break;
                }
                super.graphics.setColor(0xd1c8a9);
                super.graphics.fillRect(0, 0, 128, 128);
                super.graphics.setClip(0, 0, 128, 128);
                drawPanel(1, 22, 20);

                // The heading uses previousOption from the previous frame, because the switch
                // below updates it only after drawing.
                drawOutlinedText(menuLabels[previousOption + 10], 41, 4, super.smallFont, 0xa29a7b, 0x343110, 3);
                super.graphics.setColor(0x84594a);
                super.graphics.drawString("返回", 125, 125, Graphics.BOTTOM | Graphics.RIGHT);
                drawPanel(22, 90, 22);
                drawPulse(121, 25, 2, true);
                drawPulse(115, 102, 3, true);
                super.graphics.setColor(0xbdac95);
                super.graphics.fillRect(116, 32, 10, 70);
                super.graphics.setColor(0xf9f0d1);
                // Scroll thumb position: y = 32 + (page-1)*70/10. Page 10 gives 95, so the 4-pixel
                // thumb stays inside the 32 to 102 track.
                super.graphics.fillRect(117, 32 + ((selectedOption - 1) * 70) / 10, 8, 4);

                // Page to section: page 1 is section 0, pages 2 to 5 section 1, pages 6 and 7
                // section 2, pages 8 to 10 section 3.
                switch (selectedOption) {
                    case 1:
                        previousOption = 0;
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        previousOption = 1;
                        break;
                    case 6:
                    case 7:
                        previousOption = 2;
                        break;
                    case 8:
                    case 9:
                    case 10:
                        previousOption = 3;
                }
                // Five lines per page from menuLabels[14 + (page-1)*5 + b], so page 10 uses
                // entries 59 to 63.
                for (byte b = 0; b < 5; b++) {
                    drawOutlinedText(menuLabels[14 + b + (selectedOption - 1) * 5], 2, 26 + b * 17, super.smallFont, 0xa29a7b, 0x343110, 2);
                }
                break;
            }
            case 6: { //网络传输中...
                if (super.graphics == null) {
                    // dotTick advances only on key passes and wraps from 127 to -128 as a byte.
                    dotTick++;
                    return;
                }
                super.graphics.setColor(0xffffff);
                super.graphics.fillRect(0, 0, 128, 128);
                super.graphics.setColor(0);
                // The remainder can be negative after the wrap, hence Math.abs. dotTick -3 gives
                // remainder -3 and abs 3, so 8 characters are shown; the visible length is always
                // 5 to 8.
                super.graphics.drawString(loadingText.substring(0, 5 + Math.abs(dotTick % 4)), 28, 64, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
            case 7: { //游戏加载
                if (super.graphics == null && hasKey(0x800000, (byte) 1)) {
                    super.keyState = 0;
                }
                if (super.graphics != null) {
                    // The first drawing pass only paints the loading message, sets cameraMode 0
                    // and super.skipPaint, then returns. The heavy loading below runs on the
                    // following drawing pass.
                    if (cameraMode == -1) {
                        super.graphics.setColor(0);
                        super.graphics.setClip(0, 0, 128, 128);
                        super.graphics.fillRect(0, 0, 128, 128);
                        drawOutlinedText("载入中 …", 40, 64, super.smallFont, 0x555555, 0xffffff, 2);
                        cameraMode = 0;
                        super.skipPaint = true;
                        return;
                    }
                    String cheat = ((MIDlet) super.midlet).getAppProperty("cheat");
                    // The application property "cheat" equal to "1" sets cheatBoost to 100.
                    if (cheat != null && cheat.equals("1")) {
                        cheatBoost = 100;
                    }
                    initAssets();
                    if (firstChapter) {
                        saveSlot = 0;
                    } else {
                        syncRecordStore((byte) -99);
                    }
                    // The tables are read only on the first load; later loads reuse them.
                    if (scriptData == null) {
                        scriptData = readByteArrays("task.tbl");
                        npcDialog = readByteArrays("scripts.tbl");
                        messages = readStringTable("words.tbl");
                        super.frameData = readByteArrays("hero.tbl");
                    }
                    // The first entry of the save slot's scriptData row picks which entry becomes
                    // activeIndex: entry 1 when the first entry is 0, entry 2 otherwise.
                    activeIndex = scriptData[saveSlot][0] == 0 ? scriptData[saveSlot][1] : scriptData[saveSlot][2];
                    lastTouch = -1;
                    activeSlot = 0;
                    dataLoaded = true;
                    scriptReady = true;
                    // Play uses a 128x95 view starting at y 33, with the pointer placed on the
                    // current position.
                    super.clipWidth = 128;
                    super.clipHeight = 95;
                    super.viewX = 0;
                    super.viewY = 33;
                    super.pointerX = super.posX;
                    super.pointerY = super.posY;
                    loadState = 3;
                }
                break;
            }
        }
    }

    /**
     * Draws eight nested bands, each centred on x=64 and lighter than the one outside it. With
     * slideMargin 8 the outer band spans x -7 to 135.
     */
    private final void drawBanner(int y) {
        super.graphics.setColor(149 + scrollX, 140 + scrollX, 109 + scrollX);
        super.graphics.fillRect(-15 + slideMargin, y, 128 - 2 * slideMargin + 30, 18);
        super.graphics.setColor(159 + scrollX, 150 + scrollX, 119 + scrollX);
        super.graphics.fillRect(15 + slideMargin, y, 98 - 2 * slideMargin, 18);
        super.graphics.setColor(169 + scrollX, 160 + scrollX, 129 + scrollX);
        super.graphics.fillRect(25 + slideMargin, y, 78 - 2 * slideMargin, 18);
        super.graphics.setColor(179 + scrollX, 170 + scrollX, 139 + scrollX);
        super.graphics.fillRect(33 + slideMargin, y, 62 - 2 * slideMargin, 18);
        super.graphics.setColor(184 + scrollX, 175 + scrollX, 144 + scrollX);
        super.graphics.fillRect(39 + slideMargin, y, 50 - 2 * slideMargin, 18);
        super.graphics.setColor(189 + scrollX, 180 + scrollX, 149 + scrollX);
        super.graphics.fillRect(44 + slideMargin, y, 40 - 2 * slideMargin, 18);
        super.graphics.setColor(194 + scrollX + slideMargin, 185 + scrollX + slideMargin, 154 + scrollX + slideMargin);
        super.graphics.fillRect(48 + slideMargin, y, 32 - 2 * slideMargin, 18);
        super.graphics.setColor(209 + scrollX + slideMargin, 200 + scrollX + slideMargin, 169 + scrollX + slideMargin);
        super.graphics.fillRect(51 + slideMargin, y, 26 - 2 * slideMargin, 18);
        // Worked cycle from scrollX 0, slideMargin 8: +2 gives 2, which is above 0 and sets
        // shrinking. Then 2, -2, -6, -10, -14, -18; -18 is below -16, so growth resumes at +2 per
        // frame.
        if (dialogOpen) { //判断收 or 放 条幅
            scrollX -= 4;
            slideMargin -= 4;
        } else {
            scrollX += 2;
            slideMargin += 2;
        }
        if (scrollX > 0) { 	//展开条幅 
            dialogOpen = true;
        }
        if (scrollX < -16) { //收缩条幅
            dialogOpen = false;
        }
    }

    /**
     * Draws lines bottom-up: line i's top is at i*lineHeight + y + height - offset - 4, so a
     * larger offset moves text up. The clip trims 4 pixels from the top and bottom, and the colour
     * fades near both edges.
     */
    private final void drawScrollList(String[] lines, int x, int y, int width, int height, int offset, int lineHeight) {
        int[] shades = new int[lines.length];
        super.graphics.setColor(209, 200, 169);  //菜单条背景色
        super.graphics.setClip(x, y + 4, width, height - 4 - 4);
        for (int i = 0; i < lines.length; i++) {
            // Lines outside the top band (y+4 ± lineHeight) start black. Inside it, with the intro
            // call values (y 10, lineHeight 18), shade is top+4. A top of 21 gives (34-25)*17 =
            // 153 grey; a top of 30 gives black. Above 169 the background colour is used, so text
            // fades in from the background.
            if (i * lineHeight + y + height - offset - 4 >= y + 4 + lineHeight || i * lineHeight + y + height - offset - 4 <= y + 4 - lineHeight) {
                super.graphics.setColor(0);
            } else {
                shades[i] = i * lineHeight + height - offset - 4 - 4 + lineHeight;
                if ((34 - shades[i]) * 17 < 169 && (34 - shades[i]) * 17 > -1) {
                    super.graphics.setColor((34 - shades[i]) * 17, (34 - shades[i]) * 17, (34 - shades[i]) * 17);
                } else if ((34 - shades[i]) * 17 > 169) {
                    super.graphics.setColor(209, 200, 169);
                } else if ((34 - shades[i]) * 17 < 0) {
                    super.graphics.setColor(0, 0, 0);
                }
            }
            // The bottom band overrides the colour set above. With the intro values, shade is
            // top-78: a top of 112 gives the background colour, and a top of 101 gives (44,35,4).
            // Lines at or above a top of 100 fall back to black.
            if (i * lineHeight + y + height - offset - 4 < y + height - 4 && i * lineHeight + y + height - offset - 4 > y + height - 4 - 2 * lineHeight) {
                shades[i] = i * lineHeight - offset + 2 * lineHeight;
                if (169 - (34 - shades[i]) * 15 > 0) {
                    super.graphics.setColor(209 - (34 - shades[i]) * 15, 200 - (34 - shades[i]) * 15, 169 - (34 - shades[i]) * 15);
                } else {
                    super.graphics.setColor(0);
                }
            }
            super.graphics.setFont(super.smallFont);
            super.graphics.drawString(lines[i], x + 4, i * lineHeight + y + height - offset - 4, Graphics.TOP | Graphics.LEFT);
        }
        // Once offset passes lines.length*lineHeight + height + lineHeight - 6, the last line is
        // gone and menuOpen ends the scroll.
        if (offset > lines.length * lineHeight + height + 4 + lineHeight - 10) {
            menuOpen = true;
        }
    }
}
