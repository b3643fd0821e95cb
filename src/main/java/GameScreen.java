/*
 * Draws the title sequence and the front-end menu on a full-screen canvas, with its own thread
 * calling repaint about every 100 ms until releaseImages stops it. Each paint first shows two logo
 * screens. After that it draws one page chosen by boolean flags: the menu, help, contact, ranking
 * or level select. paintTransition then draws an animated header or footer over that page.
 * keyPressed normalizes key codes and handleKey only changes the flags and indices that the next
 * paint reads. Logo progress, the ranking table, the pause state and the chosen level live on
 * PocketMID.instance, which must exist with its scores loaded before construction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Runnable {
    /**
     * Sprite strip of 24-pixel-wide character frames, selected in paintTransition by shifting the
     * image 24 pixels per index behind a 24-pixel clip.
     */
    private Image npcImage;
    private Image logoImage;
    private Image logo1Image;
    private Image logo2Image;
    /**
     * Header sprite: image columns 0–15 and 16–29 alternate as a two-frame icon, and columns 30–93
     * show through the title window.
     */
    private Image logoLargeImage;
    /**
     * Vertical strip of 18-pixel rows, one per menu index, scrolled through a 75×18 window.
     */
    private Image menuTextImage;
    private Image selectedTextImage;
    private Image titleImage;
    /**
     * Holds two 19-pixel-wide arrow frames side by side, the first for the left arrow and the
     * second for the right.
     */
    private Image arrowImage;
    private Image backgroundImage;
    /**
     * Strip of 42-pixel-wide stage tiles: tile i for unlocked stage i, and the tile 294 pixels in
     * (7 × 42) for locked stages.
     */
    private Image selectImage;
    /**
     * Vertical strip of three 19-pixel question-mark frames cycled over locked tiles.
     */
    private Image questionImage;

    /**
     * Ranges 0..5 after paintMenu wraps it, and left/right navigation steps over 3.
     */
    private int menuIndex;

    /**
     * Set by a left or right press and cleared by the next paintMenu, which nudges that arrow for
     * one frame.
     */
    private boolean arrowLeftFlash;
    private boolean arrowRightFlash;

    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Each row has a single column, so contactIndex must stay 0.
     */
    private String[][] contactInfo = new String[][]{{"示例工作室:"}, {"www.studio.example"}, {"客服电话及邮箱："}, {"000-00000000"}, {"service@studio.example"}};

    private String[] helpLines = new String[]{
            "按键设置:",
            "上/2: 上移动", "下/8: 下移动", "左/4: 左移动", "右/6: 右移动",
            "中间键/5:确定和取消", "位置", "右软键:确定/调出菜单", "左软键:返回",
            "游戏玩法:",
            "玩家开始游戏，用上下", "左右或2，4，6，8键可", "以控制标志在游戏中的", "4个方向的行动，",
            "在可以移动标志状态下", "按确定键，此时标志变", "为不能移动,但是可以", "按照此标志为中心移动",
            "同行或者同列的其它精", "灵按照玩家选择方向按", "顺序转动，当每行或者", "每列有5个同样精灵时",
            "候此行消失，会从外", "滚入新精灵充满。", "此状态下再次按确定", "可以恢复到继续移动标", "志行动。",
            "游戏共有99关限制，每", "过5关时间进度会加快并", "且过关需要消失数量", "增加，可以挑战个人", "的极限。"
    };


    /**
     * handleKey tests these as contact, help, ranking, levels, while paintCurrent tests help
     * first, so only one should be true at a time.
     */
    private boolean showingHelp;
    private boolean showingContact;
    private boolean showingRanking;
    private boolean showingLevels;

    private int contactIndex;
    /**
     * First visible help line, kept within 0..helpLines.length − 4 (0..28 for the 32 lines);
     * helpEnd is the exclusive end recomputed on each paint.
     */
    private int helpScroll;
    private int helpEnd;

    private Thread gameThread;
    private boolean running;
    /**
     * Counts paints since this canvas was built and drives the logo timing.
     */
    private int frameCount;
    /**
     * Direction of the single-key help scroll; it also picks the right soft-key label.
     */
    private boolean helpCanScrollDown = true;
    /**
     * Paint counter for paintTransition, reset to 0 when level select opens and looped back to 34
     * by the sprite animation.
     */
    private int animFrame;
    /**
     * Frame indices of the left and right header sprites, stepping in opposite directions through
     * 0..6.
     */
    private int[] animPositions = new int[]{0, 6};
    /**
     * Kept within 0..maxStage; stage s starts the game at level s × 5 + 1.
     */
    private int selectedStage = 0;
    private int maxStage = 0;
    private int blinkTick = 0;

    public GameScreen() {
        // A failed load is only printed, so every image after the failing one stays null.
        try {
            npcImage = Image.createImage("/npc.png");
            logo1Image = Image.createImage("/logo1.png");
            logo2Image = Image.createImage("/logo2.png");
            logoImage = Image.createImage("/logo.png");
            logoLargeImage = Image.createImage("/logoL.png");
            menuTextImage = Image.createImage("/text.png");
            selectedTextImage = Image.createImage("/text1.png");
            arrowImage = Image.createImage("/jiantou.png");
            titleImage = Image.createImage("/title.png");
            backgroundImage = Image.createImage("/back.png");
            selectImage = Image.createImage("/select.png");
            questionImage = Image.createImage("/ask.png");
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append(ex).append(":92").toString());
        }

        running = true;

        // Every five levels reached unlocks one more start stage, up to seven
        maxStage = PocketMID.instance.topLevels[0] / 5;
        // With a best level of 23, 23 / 5 gives 4, so stages 0–4 (levels 1, 6, 11, 16, 21) are
        // open.
        if (maxStage > 6) {
            maxStage = 6;
        }

        setFullScreenMode(true);

        gameThread = new Thread(this);
        gameThread.start();
    }

    public void paint(Graphics graphics) {
        // A repaint can still come after releaseImages, before the display shows the next screen.
        if (!running) {
            return;
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());

        graphics.setFont(font);

        // Logo timing is counted in paints. Because the flags live on PocketMID.instance, a
        // GameScreen created later finds them already true and goes straight to the menu.
        frameCount++;

        if (frameCount == 10) {
            PocketMID.instance.introLogoDone = true;
        } else if (frameCount == 20) {
            PocketMID.instance.secondLogoDone = true;
        }

        if (!PocketMID.instance.introLogoDone) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            // Centers the logo as if it were 128×128; anchor 0x10|4 is TOP|LEFT.
            graphics.drawImage(logo1Image, (getWidth() - 128) / 2, (getHeight() - 128) / 2, 0x10 | 4);
        } else if (!PocketMID.instance.secondLogoDone) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.drawImage(logo2Image, (getWidth() - 128) / 2, (getHeight() - 128) / 2, 0x10 | 4);
        } else {
            // The transition is drawn after the page so that its bars and sprites sit on top.
            paintCurrent(graphics);
            paintTransition(graphics);
        }
    }

    public void keyPressed(int keyCode) {
        // While a logo shows, any key only ends that logo and is not passed on.
        if (!PocketMID.instance.introLogoDone) {
            PocketMID.instance.introLogoDone = true;
        } else if (!PocketMID.instance.secondLogoDone) {
            PocketMID.instance.secondLogoDone = true;
        } else {
            // Map number keys and device-specific key codes onto common codes
            if (keyCode == KEY_NUM2) {
                keyCode = -1;
            } else if (keyCode == KEY_NUM8) {
                keyCode = -2;
            } else if (keyCode == KEY_NUM4) {
                keyCode = -3;
            } else if (keyCode == KEY_NUM6) {
                keyCode = -4;
            } else if (keyCode == KEY_NUM5) {
                keyCode = -5;
            } else if (keyCode == 1 || keyCode == -1) {
                keyCode = -1;
            } else if (keyCode == 6 || keyCode == -6) {
                keyCode = -2;
            } else if (keyCode == 2 || keyCode == -2) {
                keyCode = -3;
            } else if (keyCode == 5 || keyCode == -5) {
                keyCode = -4;
            } else if (keyCode == 20 || keyCode == -20) {
                keyCode = -5;
            } else if (keyCode == 21 || keyCode == -21) {
                keyCode = -7;
            } else if (keyCode == 22 || keyCode == -22) {
                keyCode = -6;
            }

            handleKey(keyCode);
        }
    }

    /**
     * Uses the mapped codes: −3 and −4 step left and right, −5 and −6 confirm, and −7 closes a
     * page. The first open page takes the key, and the menu moves or selects only when none is
     * open.
     */
    public void handleKey(int keyCode) {
        if (showingContact) {
            if (keyCode == -7) {
                showingContact = false;
            }
        } else if (showingHelp) {
            // One key scrolls in the current direction: down until it passes helpLines.length − 4,
            // where it clamps and flips, then up until it passes 0. With 32 lines, a press at 28
            // stays at 28 and only flips the label.
            if (keyCode == -6 || keyCode == KEY_NUM5 || keyCode == -5) {
                if (helpCanScrollDown) {
                    helpScroll++;

                    if (helpScroll > helpLines.length - 4) {
                        helpCanScrollDown = false;
                        helpScroll = helpLines.length - 4;
                    }
                } else {
                    helpScroll--;

                    if (helpScroll < 0) {
                        helpCanScrollDown = true;
                        helpScroll = 0;
                    }
                }
            }

            if (keyCode == -7) {
                showingHelp = false;
            }
        } else if (showingRanking) {
            if (keyCode == -7) {
                showingRanking = false;
            }
        } else if (showingLevels) {
            if (keyCode == -3 || keyCode == KEY_NUM4) {
                selectedStage--;

                if (selectedStage < 0) {
                    selectedStage = 0;
                }
            } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                selectedStage++;

                if (selectedStage > maxStage) {
                    selectedStage = maxStage;
                }
            } else if ((keyCode == -6 || keyCode == KEY_NUM5 || keyCode == -5) && logoImage != null) {
                releaseImages();
                PocketMID.instance.selectedLevel = selectedStage * 5 + 1;
                PocketMID.instance.startLevel();
            }
        } else if (keyCode == -3 || keyCode == KEY_NUM4) {
            // Index 3 is stepped over in both directions; wrapping past 0 or 5 happens in
            // paintMenu.
            menuIndex--;
            arrowLeftFlash = true;

            if (menuIndex == 3) {
                menuIndex = 2;
            }
        } else if (keyCode == -4 || keyCode == KEY_NUM6) {
            menuIndex++;
            arrowRightFlash = true;

            if (menuIndex == 3) {
                menuIndex = 4;
            }
        } else if (keyCode == -6 || keyCode == KEY_NUM5 || keyCode == -5) {
            if (menuIndex == 0) {
                // With a paused game, index 0 resumes through startLevel. Otherwise it opens level
                // select and restarts the bar animation from frame 0 with sprite frames 0 and 6.
                if (PocketMID.instance.gamePaused && logoImage != null) {
                    releaseImages();
                    PocketMID.instance.startLevel();
                } else {
                    animPositions[0] = 0;
                    animFrame = 0;
                    animPositions[1] = 6;
                    showingLevels = true;
                }
            } else if (menuIndex == 1) {
                showingHelp = true;
                helpScroll = 0;
                helpCanScrollDown = true;
            } else if (menuIndex == 2) {
                showingContact = true;
            } else if (menuIndex == 3) {
            } else if (menuIndex == 4) {
                showingRanking = true;
            } else if (menuIndex == 5) {
                PocketMID.exitApp();
            }
        }
    }

    public void paintCurrent(Graphics graphics) {
        if (showingHelp) {
            paintHelp(graphics);
        } else if (showingContact) {
            paintContact(graphics);
        } else if (showingRanking) {
            paintRanking(graphics);
        } else if (showingLevels) {
            paintLevelSelect(graphics);
        } else {
            paintMenu(graphics);
        }
    }

    public void paintMenu(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 0x10 | 4);

        int leftOffset = 0;

        // The wrap happens here rather than in handleKey, so −1 or 6 is corrected only on the next
        // paint.
        if (menuIndex > 5) {
            menuIndex = 0;
        }

        if (menuIndex < 0) {
            menuIndex = 5;
        }

        graphics.drawImage(logoImage, 5, 47, 0x10 | 4);
        graphics.drawImage(titleImage, 39, 167, 0x10 | 4);

        // The flash moves the arrow 2 pixels outward for a single paint, because the flag is
        // cleared as soon as it is read.
        if (arrowLeftFlash) {
            leftOffset = 2;
            arrowLeftFlash = false;
        }

        graphics.setClip(9 - leftOffset, 171, 19, 17);
        graphics.drawImage(arrowImage, 9 - leftOffset, 171, 0x10 | 4);

        int rightOffset = 0;

        if (arrowRightFlash) {
            rightOffset = 2;
            arrowRightFlash = false;
        }

        // The clip starts 19 pixels right of the image origin, so the right arrow shows the second
        // frame of arrowImage.
        graphics.setClip(151 + rightOffset, 171, 19, 17);
        graphics.drawImage(arrowImage, 132 + rightOffset, 171, 0x10 | 4);
        graphics.setClip(51, 169, 75, 18);

        // The strip moves up 18 pixels per index inside the clip, so index 4 draws at 169 − 72 =
        // 97. A paused game's index 0 uses selectedTextImage instead.
        if (menuIndex == 0 && PocketMID.instance.gamePaused) {
            graphics.drawImage(selectedTextImage, 51, 169, 0x10 | 4);
        } else {
            graphics.drawImage(menuTextImage, 51, 169 - menuIndex * 18, 0x10 | 4);
        }

        // Resets the clip so that paintTransition is not confined to the text window.
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    public void paintRanking(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.drawString("排名", 8, 30, 0x10 | 4);
        graphics.drawString("分数", 48, 30, 0x10 | 4);
        graphics.drawString("级别", 90, 30, 0x10 | 4);

        graphics.drawString("1", 18, 50, 0x10 | 4);
        graphics.drawString("2", 18, 70, 0x10 | 4);
        graphics.drawString("3", 18, 90, 0x10 | 4);
        graphics.drawString("4", 18, 110, 0x10 | 4);
        graphics.drawString("5", 18, 130, 0x10 | 4);

        // Rows are 20 pixels apart, and each pairs topScores[i] with topLevels[i] in the order
        // kept by PocketMID.showMenu.
        for (int i = 0; i < 5; i++) {
            graphics.drawString(String.valueOf(PocketMID.instance.topScores[i]), 45, 50 + i * 20, 0x10 | 4);
            graphics.drawString(String.valueOf(PocketMID.instance.topLevels[i]), 90, 50 + i * 20, 0x10 | 4);
        }
    }

    public void paintHelp(Graphics graphics) {
        if (helpScroll + 7 > helpLines.length) {
            helpEnd = helpLines.length;
        } else {
            helpEnd = helpScroll + 7;
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(255, 255, 255);

        int spacing = 0;
        int sectionGap = 0;

        for (int i = helpScroll; i < helpEnd; i++) {
            int x = 8;

            // Section headings are drawn further left with extra space above
            if (i == 0 || i == 9 || i == 27) {
                x = 5;
                // The gap accumulates, so each visible heading pushes every later line down 8 more
                // pixels.
                sectionGap += 8;
            }

            graphics.drawString(helpLines[i], x, 42 + sectionGap + (i - helpScroll) * 16, 0x10 | 4);
        }

        graphics.drawString("帮助", getWidth() / 2, 25, 0x10 | Graphics.HCENTER);

        // The label names the direction of the next press; anchor 0x10|8 right-aligns it at x 172.
        if (helpCanScrollDown) {
            graphics.drawString("下一行", 172, 184, 0x10 | 8);
        } else {
            graphics.drawString("上一行", 172, 184, 0x10 | 8);
        }

        graphics.drawString("返回", 4, 184, 0x10 | 4);
    }

    public void paintContact(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(255, 255, 255);
        graphics.drawString("返回", 4, 184, 0x10 | 4);

        for (int i = 0; i < 5; i++) {
            graphics.drawString(contactInfo[i][contactIndex], 4, 23 + i * 25, 0x10 | 4);
        }
    }

    public void paintTransition(Graphics graphics) {
        graphics.setColor(70, 70, 70);

        // Advances once per paint and selects the stage of the animation below.
        animFrame++;

        if (showingLevels) {
            // In level select, frames 1–4 grow the top bar 4 pixels per frame to 16. Frames 5–8
            // grow a bottom bar up from the screen edge (frame 6 covers the last 8 pixels). From
            // frame 9 both bars are 24 pixels high and show the start level, stage × 5 + 1.
            if (animFrame <= 4) {
                graphics.fillRect(0, 0, getWidth(), 4 * animFrame);
            } else if (animFrame <= 8) {
                graphics.fillRect(0, getHeight() - 4 * (animFrame - 4), getWidth(), 4 * (animFrame - 4));
                graphics.fillRect(0, 0, getWidth(), 16);
            } else {
                graphics.fillRect(0, 0, getWidth(), 24);
                graphics.fillRect(0, 184, getWidth(), 24);
                graphics.setColor(255, 255, 255);
                graphics.drawString("请选择关卡", 10, 2, 0x10 | 4);
                graphics.drawString(new StringBuffer().append("您选择的是：第 ").append(String.valueOf(selectedStage * 5 + 1)).append(" 关").toString(), 10, 186, 0x10 | 4);
            }
        } else if (animFrame <= 6) {
            graphics.fillRect(0, 0, getWidth(), 4 * animFrame);
        } else {
            graphics.fillRect(0, 0, getWidth(), 24);

            // The icon slides left 6 pixels per frame from x 176 and stops at 48; frame 28 gives
            // 44, which is clamped.
            int slideX = 176 - (animFrame - 6) * 6;

            if (slideX < 48) {
                slideX = 48;
            }

            // Odd frames shift the image 16 pixels left under a 14-pixel clip, so the icon
            // alternates between image columns 16–29 and 0–15.
            if (animFrame % 2 == 1) {
                graphics.setClip(slideX, 4, 14, 16);
                int iconX = slideX - (animFrame % 2) * 16;
                graphics.drawImage(logoLargeImage, iconX, 4, 0x10 | 4);
            } else {
                graphics.setClip(slideX, 4, 16, 16);
                graphics.drawImage(logoLargeImage, slideX, 4, 0x10 | 4);
            }

            if (animFrame > 25) {
                // Clamped to y 4, which the formula already gives at frame 26, the first frame
                // this block runs.
                int clipY = (animFrame - 21) * 4 - 16;

                if (clipY > 4) {
                    clipY = 4;
                }

                graphics.setClip(64, clipY, 64, 16);
                graphics.drawImage(logoLargeImage, 34, clipY, 0x10 | 4);
            }

            if (animFrame > 34) {
                // Each sprite shows its animPositions frame by shifting npcImage 24 pixels per
                // index behind its clip.
                int leftNpcX = 8 - animPositions[0] * 24;

                // The left sprite drops and the right one rises 2 pixels per frame; at frame 35
                // they sit at −6 and 6, and both reach 0 at frame 38.
                int leftNpcY = (animFrame - 26) * 2 - 24;

                if (leftNpcY > 0) {
                    leftNpcY = 0;
                }

                graphics.setClip(8, leftNpcY, 24, 24);
                graphics.drawImage(npcImage, leftNpcX, leftNpcY, 0x10 | 4);

                int rightNpcX = 144 - animPositions[1] * 24;
                int rightNpcY = 24 - (animFrame - 26) * 2;

                if (rightNpcY < 0) {
                    rightNpcY = 0;
                }

                graphics.setClip(144, 0, 24, 24);
                graphics.drawImage(npcImage, rightNpcX, rightNpcY, 0x10 | 4);

                // After frame 46 both sprites step one frame in opposite directions, wrapping
                // within 0–6. animFrame returns to 34, so frames 35–46 repeat and the sprites
                // slide in again on each cycle.
                if (animFrame > 46) {
                    animPositions[0]++;
                    animPositions[1]--;

                    if (animPositions[0] > 6) {
                        animPositions[0] = 0;
                    }

                    if (animPositions[1] < 0) {
                        animPositions[1] = 6;
                    }

                    animFrame = 34;
                }
            }
        }
    }

    public void paintLevelSelect(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 0x10 | 4);

        // Draws seven 42×40 tiles in rows of three, one and three at y 34, 86 and 138; unlocked
        // stage i shifts the strip left by i × 42.
        for (int i = 0; i < 7; i++) {
            if (i <= maxStage) {
                // Because of the short-circuit, only the selected stage advances blinkTick, once
                // per paint. It is skipped on even ticks so it blinks, and the tick resets at
                // 1000.
                if (i == selectedStage && ++blinkTick % 2 == 0) {
                    if (blinkTick > 999) {
                        blinkTick = 0;
                    }
                } else if (i < 3) {
                    graphics.setClip(13 + i * 53, 34, 42, 40);
                    graphics.drawImage(selectImage, 13 + i * 53 - i * 42, 34, 0x10 | 4);
                } else if (i == 3) {
                    graphics.setClip(66, 86, 42, 40);
                    graphics.drawImage(selectImage, 66 - i * 42, 86, 0x10 | 4);
                } else {
                    graphics.setClip(13 + (i - 4) * 53, 138, 42, 40);
                    graphics.drawImage(selectImage, 13 + (i - 4) * 53 - i * 42, 138, 0x10 | 4);
                }
            } else if (i < 3) {
                graphics.setClip(13 + i * 53, 34, 42, 40);
                graphics.drawImage(selectImage, 13 + i * 53 - 294, 34, 0x10 | 4);
                graphics.setClip(13 + i * 53 + 22, 50, 11, 19);
                // The question-mark frame is blinkTick mod 3, with each frame 19 pixels further up
                // the strip.
                graphics.drawImage(questionImage, 13 + i * 53 + 22, 50 - (blinkTick % 3) * 19, 0x10 | 4);
            } else if (i == 3) {
                graphics.setClip(66, 86, 42, 40);
                graphics.drawImage(selectImage, -228, 86, 0x10 | 4);
                graphics.setClip(88, 102, 11, 19);
                graphics.drawImage(questionImage, 88, 102 - (blinkTick % 3) * 19, 0x10 | 4);
            } else {
                graphics.setClip(13 + (i - 4) * 53, 138, 42, 40);
                graphics.drawImage(selectImage, 13 + (i - 4) * 53 - 294, 138, 0x10 | 4);
                graphics.setClip(13 + (i - 4) * 53 + 22, 154, 11, 19);

                // The bottom row runs the frames in reverse: ticks mod 3 of 0, 1 and 2 show frames
                // 2, 1 and 0.
                int frame = 1;

                if (blinkTick % 3 == 0) {
                    frame = 2;
                } else if (blinkTick % 3 == 2) {
                    frame = 0;
                }

                graphics.drawImage(questionImage, 13 + (i - 4) * 53 + 22, 154 - frame * 19, 0x10 | 4);
            }
        }

        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    public void releaseImages() {
        // Clearing running ends run's loop and makes later paints return at once. The null
        // logoImage is what the confirm checks in handleKey test.
        running = false;
        selectImage = null;
        questionImage = null;
        logoImage = null;
        menuTextImage = null;
        selectedTextImage = null;
        arrowImage = null;
        titleImage = null;
        npcImage = null;
        logo1Image = null;
        logo2Image = null;
        logoLargeImage = null;
        backgroundImage = null;
        System.gc();
    }

    public void run() {
        while (running) {
            long startTime = System.currentTimeMillis();
            // Spins on Thread.yield until 100 ms have passed and then requests a repaint; the
            // frame counts in paint and paintTransition are measured in these ticks.
            long frameTime = 100L;

            while (System.currentTimeMillis() - startTime < frameTime) {
                Thread.yield();
            }

            repaint();
        }
    }
}
