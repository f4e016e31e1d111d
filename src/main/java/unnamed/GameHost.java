/*
 * Runs a Chinese chess game's screens as one full-screen canvas driven by its own thread, with the
 * byte field state choosing which screen is drawn and which keys are handled. Each loop of run()
 * first handles input through updateInput, then latches key events with updateKeys and advances
 * the splash logos with updateLogo. It then repaints, and sleeps so each frame lasts at least 80
 * time units. Key events arrive on the system thread and are merged into pending masks under the
 * object's lock. Painting goes into a 240x320 off-screen image that is then copied centred onto
 * the display. Settings come from SettingsStore at construction and are written back when the
 * options screen is left.
 */
package unnamed;

import com.zciti.www.chess.Tmpmidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHost extends Canvas implements Runnable {
    public Tmpmidlet midlet;                //保存Tmpmidlet的引用
    private Image bufferImage;                //缓冲区
    public boolean running = true;                        //线程运行标志
    public byte state = 0;                                 //游戏当前状态
    /**
     * Every screen change should go through here, since it also calls Draw.release; assigning
     * state directly would skip that call.
     */
    public final void setState(byte state) {               //设置游戏状态
        this.state = state;
       	
		Draw.release();
    }
    /**
     * Starts at -1 so the first increment in paintFlowers yields frame 0; it keeps counting for as
     * long as the title screen is shown.
     */
    public int flowerFrame = -1;                              //花帧数
    /**
     * Vertical position of the scrolling story image in state 13; it is reset to 200 whenever the
     * story is entered or left.
     */
    public int scrollY = 200;
    /**
     * Counts story frames; its parity shifts the corner icon by one pixel so it flickers.
     */
    private int menuTick = 0;
    public SoundPlayer sound;                        //声音播放器
    private TextPanel textPanel;             //文字显示控件
    private BoardScreen game;      //游戏屏幕对象
    public TextPanel storyPanel = new TextPanel();
    private int roleIndex = 0;//人物索引
    private int modeIndex = 0;                              //游戏模式
    public int menuIndex = 0;                               //菜单当前选项索引
    public int optionIndex = 0;                             //当前选项项
    /**
     * In each row, element 0 is the heading and the rest are the choices, so a row has length - 1
     * choices and optionIndex k refers to label k + 1. The rows hold 2, 4, 3 and 2 choices.
     */
    private final static String[][] optionLabels =                     //设置菜单项
    {{   "先手选择",
        "我先来",
        "电脑先下",
     },
    {
    	"先手让子",
        "不让",
        "让单马",
        "让双马",
        "让九子",         
     },
     {
      "手机水平",
      "简单",
      "普通",
      "困难",         
     },
     {
     "声 音",
     "开",
     "关",
    }};
    public boolean firstMove = false;          //谁先走
    /**
     * Holds the chosen handicap option index directly, from 0 to 3; difficulty below works the
     * same way, from 0 to 2.
     */
    public int handicapSide = 0;                            //让子设置
    public int difficulty = 0;                              //难度
	/**
	 * Cursor on the title menu, from 0 to 5; updateInput maps each value to a screen, with 5
	 * ending the loop.
	 */
	private int mainMenuIndex = 0;
	/**
	 * A value of -1 means no logo is drawn; updateLogo steps it through 0 .. logoCount - 1 and
	 * then returns it to -1.
	 */
	private int logoIndex = -1;                                //打开logo索引
    private int logoCount = 2;                                //logo总数
    /**
     * Time stamp taken after each frame's repaint; run() compares it with the loop start to work
     * out the sleep.
     */
    public long frameTime;
    private long lastLogoTime;                                    //开启logo时间
    /**
     * Bits stay set from the frame a key is pressed until the frame its release is latched.
     */
    private int heldKeys = 0;                                 //自上次循环以来按住的键
    public int pressedKeys = 0;                              //自上次循环以来按下的键
    private int releasedKeys = 0;                               //自上次循环以来抬起的键
    /**
     * These two masks are written by keyPressed and keyReleased on the system thread and read and
     * cleared by updateKeys, all under the same lock.
     */
    private int pendingPressed = 0;                        //异步按下的键
    private int pendingReleased = 0;                       //异步抬起的键
    /**
     * Indexed by roleIndex like heroNames, so entry i is shown for the character drawn at grid
     * cell i.
     */
    private final static String[] storyTexts =               //故事情节文本
    {
    	"   由其母亲扶养长大，独立自主。对象棋有着独特的见解，永远不服输。 \n\n擂台：开渠引水",
         "   博学多才，但痛恨当今世事，独自隐居于山野。棋艺高超，曾传与棋仙对弈过三天三夜，但结局却不为人知。\n\n擂台：边卒成功",
         "   徐天傲手下一大将，武功高超，有万人不挡之勇，常与徐天傲对弈棋局。 \n\n擂台：运筹决胜",
         "   刘王府的王爷，为人和睦，对人可亲，在象棋界有着一定的名声。 \n\n擂台：士卒星散",
         "   绝世美女，温柔可爱，贤淑大方。香凌从小就棋艺精湛，称只要有人能够战胜她，相貌不是太丑之人，就可以登门迎娶她。不少男子慕其美色纷纷登门应战，但都被她打败。 \n\n擂台：四七并列",
         "   徐天傲手下一大将，深思熟虑，颇具谋略，常于徐天傲对弈棋局。 \n\n擂台：翻江搅海",
         "   任职镇远将军，为人粗中有细，空闲时间常于手下对弈棋局。 \n\n擂台： 双蝶翻风",
         "   为人粗暴，但性格十分豪爽，只要朋友出事一定鼎力相助。史下的一手好棋，棋路极具功击性。 \n\n擂台：豪帅心服",
         "   站在棋界顶峰，传说中谜一样的人物，很少有人能见到他一面。 \n\n擂台：登高履险"
    };
    private final static String[] heroNames = {//武将名称
        "星 昂",
        " 贾 ",
        "张 远",
        "刘 牧",
        "香 凌",
        "韩 峰",
        "徐天傲",
        " 史 ",
        "棋 仙",
    };
	/**
	 * 构造新游戏主机
	 * @param midlet
	 */
    public GameHost(Tmpmidlet midlet) {
        setFullScreenMode(true);                                      //设置满屏显示
        this.midlet = midlet;                                         //获取MIDlet控件的引用
        // The offsets must be known before the first paint, because paint always copies the buffer
        // to (x, y).
        updateViewport();                                 //更新视区
        // Starts at state 1, the logo screen, so updateLogo begins counting through the logos from
        // logoIndex -1.
        setState((byte) 1);                                       //更改游戏状态
        // 创建缓冲区
        bufferImage = Image.createImage(240, 320);       
        sound = new SoundPlayer();
        textPanel = new TextPanel();                               //文字控件
        Thread thread = new Thread(this);                           //游戏主线程
        // Index 0 is first move, 1 handicap, 2 difficulty and 3 sound, in the same order that
        // saveSettings writes them.
        int settings[] = SettingsStore.load(); // 读取设置数据
        firstMove = settings[0] == 1; // 读取先手设置
        handicapSide = settings[1]; // 读取让棋设置
        difficulty = settings[2]; // 读取难度设置
        // Sound is stored inverted: 0 means on.
        sound.enabled = settings[3] == 0; // 读取声音设置
        // The thread is started last because run() reads the buffer, the sound player and the
        // settings at once.
        thread.start();                                             //启动游戏主线程
    }

    /**
     * 检查当前视区，若异于240,320  则算出X,Y偏移以实现居中
     */
    private void updateViewport() {
        // A 360x400 display gives x = (360 - 240) >> 1 = 60 and y = (400 - 320) >> 1 = 40; sides
        // smaller than 240 or 320 keep the offset at 0.
        int width = getWidth(); // 得到设备显示区域宽度
        int height = getHeight(); // 得到设备显示区域高度
        if (width > 240) {
            x = (width - 240)>>1;
        }
        if (height > 320) {
            y = (height - 320)>>1;
        }
    }

    private int x;
    private int y; // 坐标偏移
    /**
     * The whole frame is rebuilt in the buffer first and only its 240x320 area is copied, so
     * anything outside that rectangle on a larger screen is not drawn here.
     */
    public final void paint(Graphics g) {
        Graphics bg = bufferImage.getGraphics();
        renderTo(bg);
        // 在屏幕上显示缓冲区图片
        Draw.draw(g, bufferImage, 0, 0, 240, 320, 0, x, y);
    }

    /**
     * 渲染游戏屏幕至Graphics对象
     * @param g Graphics对象
     */
     private void renderTo(Graphics g) {
        // States with no case here, such as 2 or 7, draw nothing, and the buffer keeps the
        // previous frame's pixels.
        switch (state) { // 根据游戏当前状态进行渲染
        case 1: //显示标志
        	paintLogo(g);
        	break;
        case 3:
			paintTitle(g); // 绘制主标题
			paintFlowers(g); // 绘制小花
			break;
        case 5:
            paintHelp(g);
            break;
        case 6:
			paintAbout(g); // 绘制关于菜单
			break;
        case 8: // 绘制选项菜单
            paintOptions(g);
            break;
         case 10:  //游戏模式界面         	
        	paintGameMode(g);
        	break;
         case 11:  //游戏人物           	
        	paintRoles(g);
        	break;
         case 12:  //游戏人物故事           	
        	paintBattleRecord(g);
        	break;
         case 13:
        	paintStoryScroll(g);         	
        	break;
        case 99: // 绘制游戏屏幕
            game.paint(g);
            break;
        // Stopping here ends the while loop in run() after the current frame, which then releases
        // resources and quits.
        case 100:
        	running = false;
        }
    }
    /**
     * Shows the chosen character's record; the sprite sheet "roles" is a 3-column grid of 78x76
     * cells. For example, roleIndex 7 reads the cell at (78 * 1, 76 * 2) = (78, 152).
     */
    private void paintBattleRecord(Graphics g) {
    	g.setColor(0x7c2815);
		g.fillRect(0, 0, 240, 320);
		Draw.draw(g, Draw.loadImage("qpbg"),
				0, 0, 240, 320, 0, 0, 0);
		Draw.draw(g,Draw.loadImage("roles"), 78*(roleIndex%3),76*(roleIndex/3), 78,76, 0, 20,30);
    	g.setColor(0xffffff);
    	g.setFont(Draw.font);
    	Draw.draw(g, heroNames[roleIndex], 100,50,0);
    	Draw.draw(g, "交战记录", 100,70,0);
    	// The record text comes from SettingsStore for this role, and storyPanel draws over it
    	// with the text set up when state 12 was entered.
    	Draw.draw(g, SettingsStore.getRoleInfo(roleIndex), 20,108,0);
    	storyPanel.paint(g);
        g.setColor(0xffffff);
    	g.setFont(Draw.font);
    	Draw.draw(g, "新局挑战  按'1'", 120,262,Graphics.HCENTER | Graphics.BOTTOM);
    	Draw.draw(g, "残局挑战  按'3'", 120,280,Graphics.HCENTER | Graphics.BOTTOM);
    	Draw.draw(g,Draw.loadImage("pause"), 0, 15,27, 15, 0, 210,304);
    }
    private void paintRoles(Graphics g) {
    	// When SplashScreen.getLostOfStatic0() reports true the method returns at once, so the
    	// buffer keeps its old content for that frame.
    	if (SplashScreen.getLostOfStatic0()) return;
    	Draw.draw(g, Draw.loadImage("xunren"),
				0, 0, 240, 320, 0, 0, 0);
    	// The same cell is drawn on the 3x3 selection grid at 1 + 80 * column, 30 + 85 * row;
    	// roleIndex 4 lands at (81, 115).
    	Draw.draw(g,Draw.loadImage("roles"), 78*(roleIndex%3),76*(roleIndex/3), 78,76, 0, 1+80*(roleIndex%3),30+85*(roleIndex/3));
    	g.setColor(0xffffff);
    	g.setFont(Draw.font);
    	Draw.draw(g, heroNames[roleIndex], 120, 280,Graphics.HCENTER | Graphics.TOP);
    	Draw.draw(g,Draw.loadImage("pause"), 0, 0,27, 15, 0, 2,304);
    	Draw.draw(g,Draw.loadImage("pause"), 0, 15,27, 15, 0, 210,304);
	}
    /**
     * Scrolls the story up 2 pixels per paint. Starting from 200, it falls below -280 after 241
     * frames (200 - 482 = -282), which is at least 241 * 80 time units.
     */
    private void paintStoryScroll(Graphics g) {
    	scrollY-=2;
    	if(scrollY < -280){
    		menuTick = 0;
    		// This change happens during painting, so the rest of this frame is still drawn with
    		// the story images.
    		setState((byte)11);
    	}
		g.drawImage(Draw.loadImage("menubg"), 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage(Draw.loadImage("juqingzi"), 0, scrollY, Graphics.LEFT | Graphics.TOP);
		// The background strips are redrawn over the bottom 30 and top 20 rows to mask the
		// scrolling image at both edges.
		Draw.draw(g,Draw.loadImage("menubg"), 0, 290,240, 30, 0, 0,290);
		Draw.draw(g,Draw.loadImage("menubg"), 0, 0,240,20, 0, 0,0);
		g.drawImage(Draw.loadImage("option"), 200+menuTick%2, 292, Graphics.LEFT | Graphics.TOP);
		menuTick++;
    }
    private void paintGameMode(Graphics g) {
    	g.setColor(0x7a0002);
		g.fillRect(0, 0, 240, 320);
		Draw.draw(g, Draw.loadImage("qpbg"),
				0, 0, 240, 320, 0, 0, 0);
    	Draw.draw(g,Draw.loadImage("qihun"), 0, 0, 192, 59, 0, 24, 30);
    	Draw.draw(g, Draw.loadImage("moshi"),
				0, 0, 75, 12, 0, 80, 167);
    	Draw.draw(g, Draw.loadImage("moshi"),
				0, 12, 75, 12, 0, 80, 143);
    	// The flag sits at y 143 for modeIndex 0 and y 167 for modeIndex 1, beside the two rows of
    	// the "moshi" image.
    	Draw.draw(g, Draw.loadImage("flag"),
				0, 0, 14, 12, 0, 60, 143+24*modeIndex);
    	Draw.draw(g, Draw.loadImage("qq"),
				0, 0, 240, 26, 0, 0, 294);
    }
    /**
     * Plays a 42-frame cycle of sparkles over the title. Most patterns last two frames, while
     * frames 2 and 20 to 41 draw nothing, so the flowers flash briefly and then pause.
     */
    private void paintFlowers(Graphics g){
    	flowerFrame++;
    	switch(flowerFrame%42){
    	case 0:
    	case 1:
    		Draw.draw(g,Draw.loadImage("flower"), 0, 0, 12, 17, 0, 181,2);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 211,0);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 187,48);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 90,45);
    		Draw.draw(g,Draw.loadImage("light"), 72, 0, 23, 35, 0, 23,107);
    		break;
    	case 5:
    	case 6:
    		Draw.draw(g,Draw.loadImage("flower"), 0, 0, 12, 17, 0, 131,46);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 148,79);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 191,48);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 55,60);
    		break;
    	case 3:
    	case 4:
    		Draw.draw(g,Draw.loadImage("flower"), 12, 0, 13, 17, 0, 163,28);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 190,31);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 67,55);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 177,84);
    		break;
    	case 7:
    	case 8:
    		Draw.draw(g,Draw.loadImage("flower"), 0, 0, 12, 17, 0, 121,75);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 176,69);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 121,122);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 38,70);
    		break;
    	case 9:
    		Draw.draw(g,Draw.loadImage("flower"), 12, 0, 13, 17, 0, 112,85);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 148,74);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 89,150);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 26,77);
    		Draw.draw(g,Draw.loadImage("light"), 72, 0, 23, 35, 0, 18,126);
    		Draw.draw(g,Draw.loadImage("light"), 0, 0, 39, 35, 0, 44,218);
    		break;
    	case 10:
    		Draw.draw(g,Draw.loadImage("flower"), 0, 0, 12, 17, 0, 100,130);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 137,76);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 15,80);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 48,185);
    		Draw.draw(g,Draw.loadImage("light"), 72, 0, 23, 35, 0, 51,217);
    		break;
    	case 11:
    		Draw.draw(g,Draw.loadImage("flower"), 0, 0, 12, 17, 0, 82,161);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 115,88);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 6,92);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 0,212);
    		Draw.draw(g,Draw.loadImage("light"), 72, 0, 23, 35, 0, 23,106);
    		break;
    	case 12:
    	case 13:
    		Draw.draw(g,Draw.loadImage("flower"), 0, 0, 12, 17, 0, 82,189);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 83,93);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 0,95);
    		break;
    	case 14:
    	case 15:
    		Draw.draw(g,Draw.loadImage("flower"), 0, 0, 12, 17, 0, 77,224);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 48,94);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, -11,94);
    		Draw.draw(g,Draw.loadImage("light"), 72, 0, 23, 35, 0, 22,105);
    		break;
    	case 16:
    	case 17:
    		Draw.draw(g,Draw.loadImage("flower"), 0, 0, 12, 17, 0, 87,264);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 34,122);
    		Draw.draw(g,Draw.loadImage("light"), 72, 0, 23, 35, 0, 22,105);
    		break;
    	case 18:
    	case 19:
    		Draw.draw(g,Draw.loadImage("flower"), 0, 0, 12, 17, 0, 113,298);
    		Draw.draw(g,Draw.loadImage("flower"), 25, 0, 13, 17, 0, 6,139);
    		break;
    	}
    }
    /**
     * Draws the four-page settings screen: a heading picked by menuIndex, the choice labels from
     * the "choice" sheet, and the stored value highlighted from "choice2".
     */
    private void paintOptions(Graphics g) {
    	paintBackground(g);
    	Draw.draw(g, Draw.loadImage("choice"),
				0, 233, 28, 15, 0, 2, 304);
    	Draw.draw(g, Draw.loadImage("choice"),
				37, 233, 28, 15, 0, 210, 304);
    	if(menuIndex == 0)
    		Draw.draw(g, Draw.loadImage("choice"), 0, 0, 65, 17, 0, 87, 27);
    	else if(menuIndex == 1)
    		Draw.draw(g, Draw.loadImage("choice"), 0, 47, 65, 17, 0, 87, 27);
    	else if(menuIndex == 2)
    		Draw.draw(g, Draw.loadImage("choice"), 0, 124, 65, 17, 0, 87, 27);
    	else if(menuIndex == 3)
    		Draw.draw(g, Draw.loadImage("choice"), 0, 186, 65, 17, 0, 87, 27);
    	Draw.draw(g, loadImage("flag_left"), 0, 0, 14, 12, 0, 85, 305);
    	Draw.draw(g, loadImage("flag"), 0, 0, 14, 12, 0, 129, 305);
		g.setColor(0xffffff);
        // Choice i is drawn at y = 40 + 30 * i, and the cursor at 30 + 30 * (optionIndex + 1) sits
        // 10 pixels above its row. For example, optionIndex 0 puts the cursor at 60, beside choice
        // 1 at 70.
        for (int i = 1; i < optionLabels[menuIndex].length; i++) {
			g.drawImage(Draw.loadImage("option"), 50, 30+30*(this.optionIndex+1), Graphics.LEFT | Graphics.TOP);
        	if (menuIndex == 0) {
        		Draw.draw(g, Draw.loadImage("choice"), 0, 15*i+2, 65, 15, 0, 87, 40+30*i);
        	} else if (menuIndex == 1) {
        		Draw.draw(g, Draw.loadImage("choice"), 0, 51+15*i-2, 65, 15, 0, 87, 40+30*i);
			} else if (menuIndex == 2) {
				Draw.draw(g, Draw.loadImage("choice"), 0, 15*i+120+6, 65, 15, 0, 87, 40+30*i);
			} else if (menuIndex == 3) {
				Draw.draw(g, Draw.loadImage("choice"), 0, 15*i+180+8, 65, 15, 0, 87, 40+30*i);
			}
          }
        // The highlight follows the saved field, not optionIndex, so moving the cursor does not
        // move it until confirm is pressed.
        switch(menuIndex){
        case 0:
        	// firstMove true marks choice 2 and false marks choice 1, matching the mapping
        	// optionIndex != 0 used on confirm.
        	Draw.draw(g, Draw.loadImage("choice2"), 0, 2+15*(firstMove?2:1), 65, 15, 0, 87, 40+30*(firstMove?2:1));
        	break;
        case 1:
        	Draw.draw(g, Draw.loadImage("choice2"), 0, 51+15*(handicapSide+1)-2, 65, 15, 0, 87, 40+30*(handicapSide+1));
        	break;
        case 2:
        	Draw.draw(g, Draw.loadImage("choice2"), 0, 15*(difficulty+1)+120+6, 65, 15, 0, 87, 40+30*(difficulty+1));
        	break;
        case 3:
        	Draw.draw(g, Draw.loadImage("choice2"), 0, 15*(sound.enabled?1:2)+180+8, 65, 15, 0, 87, 40+30*(sound.enabled?1:2));
        	break;
        }
    }
    /**
     * The help and about screens share one layout and only differ in image and text; textPanel's
     * content is set in updateInput just before the state changes.
     */
    private void paintHelp(Graphics g) 
    {
    	paintBackground(g);
		g.drawImage(Draw.loadImage("help"), 0, 0,
				Graphics.LEFT | Graphics.TOP);
		Draw.draw(g, Draw.loadImage("choice"),
				37, 233, 28, 15, 0, 210, 304);
		textPanel.paint(g);
	}
    /**
     * Like paintRoles, this returns at once when SplashScreen.getLostOfStatic1() reports true.
     */
    private void paintAbout(Graphics g) {
		// 在屏幕上绘制关于菜单
    	if (SplashScreen.getLostOfStatic1()) return;
    	paintBackground(g);
		g.drawImage(Draw.loadImage("about"), 0, 0,Graphics.LEFT | Graphics.TOP);
		Draw.draw(g, Draw.loadImage("choice"),
				37, 233, 28, 15, 0, 210, 304);
		textPanel.paint(g);
	}

	private void paintTitle(Graphics g) {
		Draw.draw(g, loadImage("titlebg"),
				0, 0, 240, 320, 0, 0, 0);
		// The cursor moves 22 pixels per entry, so mainMenuIndex 5 puts it at y = 159 + 110 = 269.
		Draw.draw(g, loadImage("option"),
				0, 0, 35, 23, 0, 127, 159+22*mainMenuIndex);
	}
	/**
	 * 绘制启动Logo
	 * @param g
	 */
	private void paintLogo(Graphics g) {
    	if (SplashScreen.getLostOfStatic0()) return;
		// This covers the gap before the first logo and after the last one, when logoIndex is -1.
		if (logoIndex < 0) return;// Logo索引小于0，直接返回
		Image logo = loadImage("logo" + logoIndex);// 根据索引读取Logo
		// Subtraction binds tighter than the shift, so this is (240 - width) >> 1; a
		// 200-pixel-wide logo is placed at x = 20.
		Draw.draw(g, logo, 0, 0, logo.getWidth(), logo.getHeight(), 0,
				240 - logo.getWidth()>>1, 320 - logo.getHeight()>>1);
	}

	/**
	 * 游戏线程执行部分
	 */
	public final void run() {
		while (this.running) {
			try {
				long time = SplashScreen.now();        //循环开始时间
				// Input is handled before the new key events are latched, so a press latched in
				// one frame's updateKeys is acted on in the next frame's updateInput.
				updateInput();             //更新输入
				updateKeys();              //更新按键
				updateLogo();            //更新logo
				repaint();                                                     //初始化游戏屏幕渲染
				serviceRepaints();                                         //渲染游戏屏幕
				// The threshold is 300 * 1024 = 307200 free bytes, checked once per frame.
				if (Runtime.getRuntime().freeMemory() < 300*1024) {// 若空闲的内存小于300K，则要求垃圾回收
                    System.gc();
                }
				frameTime = SplashScreen.now();
				// 若当前时间小于下一次游戏执行时间，则游戏线程休眠一定时间
				if (time + 80L > frameTime) {
	        		Thread.sleep(time + 80L - frameTime);
				}
			} catch (InterruptedException e) {
                Draw.logError(e);
            }
		}
		// Reached only after running turns false, from the menu exit or state 100. Resources are
		// released before Tmpmidlet.quit() is called.
		releaseResources(); // 释放游戏资源
		Tmpmidlet.quit();             //通知Tmpmidlet退出游戏
	}
	
	/**
     *自动更新启动屏幕
     */
    private void updateLogo() {
        // Each logo stays up for more than 4000 time units. With logoCount 2, logoIndex goes -1,
        // 0, 1, and after logo 1 the title screen opens with the looping music if sound is on.
        switch (state) { // 根据游戏当前状态
        case 1:
        	long time = SplashScreen.now(); // 当前时间
        	if (time - lastLogoTime > 4000L) { // 若与上一次更换logo的时间间隔大于4秒
			if (logoIndex + 1 == logoCount) { // 若当前logo已经到最后一个
			    logoIndex = -1;
			    if (sound.enabled)
				sound.play("/back.mid", -1);
			    setState((byte) 3);
			} else {
			    logoIndex++;
			}
			// The time is read again rather than reusing the local value, so the next interval
			// starts after the music call.
			lastLogoTime = SplashScreen.now();
        	}
		break;
                   case 100:
         running = false;
         break;
        }
    }

	/**
	 * 释放游戏资源
	 */
	private static void releaseResources() {
		// Static and called once, by run(), after the loop has ended.
		Draw.release();
	}

	/**
	 * 根据按键状态变量变更游戏
	 */
	private void updateInput() {
        // Each state reads only its own keys, and key tests in an if-else chain let only the first
        // matching key act in a frame.
        switch (state) { // 根据当前状态不同
        case 1:
            if (isKeyPressed(1048576)) {
                // 左软键跳过标志：最后一个标志立即到时，本帧的 updateLogo 进入主菜单并打开音乐
                logoIndex = logoCount - 1;
                lastLogoTime = 0;
                // The viewport offsets are worked out again here as well as in the constructor,
                // before the title screen appears.
                updateViewport();
            }
            break;
        case 3:
            if (isKeyPressed(1056784)) {// 确定键：根据当前选择进行不同操作
				switch (mainMenuIndex) {
				case 0: // 开始新游戏
					// game is assigned before setState(99), since state 99 paints through game and a
					// system repaint may come at any time.
					game = new BoardScreen(this, -1, true);
					setState((byte) 99);
					break;
			    case 1: // 进入剧情
			    	setState((byte) 13);
			    	scrollY = 200;
					roleIndex = 0;
					break;
				case 4: // 查看关于内容
					textPanel
							.show("版本V1.0\n版本所有: 示例软件\n客服电话：000-00000000\n客服email:service@vendor.example",
									20, 60, 200, 222, 5);
					textPanel.textColor = 0xffffff;
					textPanel.textFont = Draw.font;
					setState((byte) 6);
					break;
				case 3:
					textPanel
							.show("2键:↑   4键:← \n6键:→    8键:↓ \n5键:确定 \n导航键:↑↓← →\n中键:确定 \n左软键:菜单/确定 \n右软键:返回",
									20, 60, 200, 222, 5);
					textPanel.textColor = 0xffffff;
					textPanel.textFont = Draw.font;
					setState((byte) 5);
					break;
				case 2: // 查看游戏选项设置
					menuIndex = 0;
					optionIndex = (firstMove ? 1 : 0);
					setState((byte) 8);
					break;
				case 5: // 退出游戏
					running = false;
				}
			} else if (isKeyPressed(1025)) //向上移动
				mainMenuIndex = (--mainMenuIndex + 6) % 6;
		    else if (isKeyPressed(65538))//向下移动
		     mainMenuIndex = ++mainMenuIndex % 6;
			break;
                case 10: // 游戏模式界面
        	// With only two modes, up and down both toggle between 0 and 1.
        	if(isKeyPressed(66563)){ // 上或下
        		modeIndex = ++modeIndex%2;
        	}
        	else if(isKeyPressed(1056784)){ // 确定
    			switch(modeIndex){
        		case 0:// 人人
    				setState((byte)11);
        			break;
        		case 1:// 人机
        			game = new BoardScreen(this, -1, true);
        			setState((byte)99);
        			break;
        		}
    		}
        	else if(isKeyPressed(2097152)) // 返回
    			setState((byte)3);
    		break;
                case 11: // 游戏人物界面
        	// Moves on a 3x3 grid that wraps. Right from 8 gives 0, left from 0 gives 8, and down
        	// from 7 gives (7 + 3) % 9 = 1.
        	if (isKeyPressed(16392)) // 右
				roleIndex= ++roleIndex % 9;
			else if (isKeyPressed(4100)) // 左
				roleIndex = (--roleIndex + 9) % 9;
			else if (isKeyPressed(65538)) // 下
				roleIndex = (roleIndex+3)%9;
			// This test starts a new if chain, so back and confirm are checked only when up was
			// not pressed in the same frame.
			if (isKeyPressed(1025)) // 上
				roleIndex = (roleIndex-3 + 9) % 9;
			else if(isKeyPressed(2097152)){ // 返回
				roleIndex = 0;
				setState((byte) 3);
			}
			else if(isKeyPressed(1056784)){ // 确定
				// The panel is cleared before the new text is shown, and the font and colour are
				// set after show() on every entry.
				storyPanel.clear();
				setState((byte) 12);
				storyPanel.show(storyTexts[roleIndex], 20, 130, 200, 110,0);
				storyPanel.textFont = Draw.font;
				storyPanel.textColor = 0xffffff;
				}
			break;
                case 12: // 游戏人物故事界面
                	// Keys 1 and 3 match the two prompts drawn by paintBattleRecord: the first
                	// starts a game carrying roleIndex as a field, the second passes roleIndex to
                	// the constructor.
                	if(isKeyPressed(512)){ // 按键1
                		game = new BoardScreen(this, -1, true);
                		game.level = 0;
                		game.roleIndex = roleIndex;
                		setState((byte) 99);
                	}
                	else if(isKeyPressed(2048)){ // 按键3
                		game = new BoardScreen(this, roleIndex, false);
                		game.level = 0;
                		setState((byte) 99);
                	}
                	else if(isKeyPressed(2097152))
    							setState((byte)11);
    					else if(isKeyPressed(65538))
    						storyPanel.scrollDown();
    					else if(isKeyPressed(1025))
    						storyPanel.scrollUp();
    					break;
                case 5: 
        	if (isKeyPressed(2097152))
			setState((byte) 3);
		break;
                case 6: // 关于
        	if (isKeyPressed(2097152))
		    setState((byte) 3);
		break;
                case 13: // 剧情
                	if(isKeyPressed(2097152)){
                		scrollY = 200;
                		menuTick = 0;
    					setState((byte) 11);
                	}
    			break;
                case 8: // 游戏选项设置
		    // Changing page resets optionIndex to the stored value of that page, so the cursor
		    // starts on the current setting.
		    if (isKeyPressed(16392)) { // 右
		    	menuIndex = ++menuIndex%4;
		    	if(menuIndex == 0)
		    		optionIndex = (firstMove ? 1 : 0);
		    	else if(menuIndex == 1)
		    		optionIndex = handicapSide;
		    	else if(menuIndex == 2)
		    		optionIndex = difficulty;
		    	else if(menuIndex == 3)
		    		optionIndex = (sound.enabled?0:1);
		    	
                    } else if (isKeyPressed(4100)) { // 左
		    	menuIndex = (--menuIndex+4)%4;
		    	if(menuIndex == 0)
		    		optionIndex = (firstMove ? 1 : 0);
		    	else if(menuIndex == 1)
		    		optionIndex = handicapSide;
		    	else if(menuIndex == 2)
		    		optionIndex = difficulty;
		    	else if(menuIndex == 3)
		    		optionIndex = (sound.enabled?0:1);
                    } else if (isKeyPressed(1025)) {
                	// 游戏选项设置中对应选项的项向上循环移动
                	optionIndex = (--optionIndex + optionLabels[menuIndex].length - 1)%(optionLabels[menuIndex].length - 1);
                    } else if (isKeyPressed(65538)) {
                	// 游戏选项设置中对应选项的项向下循环移动
                	optionIndex = ++optionIndex%(optionLabels[menuIndex].length - 1);
                    } else if (isKeyPressed(1056784)) {
                	switch (menuIndex) { // 根据当前选项进行不同操作
                    case 0: // 获得当前选择的先后手设置
                        // Choice 0 sets firstMove false and choice 1 sets it true; for sound,
                        // choice 0 turns it on.
                        firstMove = optionIndex != 0;
				break;
                    case 1: // 获得当前选择的让子设置
                        handicapSide = optionIndex;
				break;
                    case 2: // 获得当前选择的难度设置
                        difficulty = optionIndex;
				break;
                    case 3: // 获得当前选择的声音设置
                        sound.enabled = optionIndex == 0;
				break;
                    }
                    } else if (isKeyPressed(2097152)) {
                	// With a paused game open, leaving the options starts a fresh BoardScreen and
                	// goes straight to play. The settings are saved first either way.
                    saveSettings(); //保存游戏设置
                	// canOpenOptions is read from the game left over from an earlier play session;
                	// with no such game the screen returns to the title.
                	if (game != null && game.canOpenOptions) {
                        game = new BoardScreen(this, -1, true);
                        game.animFrames = 0;
                        setState((byte) 99);
                    } else {
                        setState((byte) 3); // 将游戏状态转换为主菜单
                    }
                    // The music is stopped before play so that the track starts over when sound is
                    // enabled.
                    if (sound.enabled) // 打开音乐
                    {
                        sound.stop();
                        sound.play("/back.mid", -1);
                    } else {// 关闭音乐
                        sound.stop();
                    }
                    
                }
                break;
                case 99: //游戏屏幕
                	// Input in play is handed over entirely to the BoardScreen, which needs game
                	// to be non-null whenever state is 99.
                	game.handleInput();
                	break;
            }
    }
    /**
     * 游戏设置数据存盘
     */
    public final void saveSettings() {
        // Uses the same encoding the constructor reads, including sound stored as 0 for on.
        int[] settings = { //游戏设置数据
            (firstMove ? 1 : 0), handicapSide, difficulty, 
            (sound.enabled ? 0 : 1)
        };
        SettingsStore.save(settings); // 将游戏设置数据存盘
    }

    /**
     * 按键按下事件
     */
    public final synchronized void keyPressed(int keyCode) {
        // Presses are ORed together, so several keys pressed between two frames are all kept until
        // updateKeys copies and clears them.
        pendingPressed |= Draw.keyMask(keyCode);
    }

    /**
     * 按键抬起事件
     */
    public final synchronized void keyReleased(int keyCode) {
        pendingReleased |= Draw.keyMask(keyCode);
    }

    /**
     * 更新按键缓冲
     */
    private synchronized void updateKeys() {
        // A key pressed and released within one frame appears in both masks. It is added to
        // heldKeys and then removed, but pressedKeys still shows the tap for a frame.
        pressedKeys = pendingPressed;
        releasedKeys = pendingReleased;
        heldKeys |= pressedKeys;
        heldKeys &= ~releasedKeys;
        pendingPressed = 0;
        pendingReleased = 0;
    }

    /**
     * 测试在帧刷新时是否按下
     *
     * @param keyBit 要测试的按键位掩码
     */
    public final boolean isKeyPressed(int keyBit) {
        // This tests pressedKeys, not heldKeys. It is true only on the frame a press arrives, so
        // holding a key does not repeat. A mask with several bits set matches if any one of them
        // was pressed.
        return (pressedKeys & keyBit) != 0;
    }
    /**
     * A shorthand for Draw.loadImage, used by the title, logo, options and background drawing.
     */
    private static Image loadImage(String name) {
        return Draw.loadImage(name);
    }

    /**
     * 暂停音乐
     */
    public final void hideNotify() {
        if (sound.enabled) // 关闭音乐
        {
            sound.stop();
        }
    }

    /**
     * 恢复音乐
     */
    public final void showNotify() {
        // The background track is started again on return to the listed screens; states 1 and 10
        // are not listed and resume without a play call.
        switch (state) {
            case 3:
            case 5:
            case 6:
            case 8:
            case 11:
            case 12:
            case 13:
            case 99:
                sound.play("/back.mid", -1);
                break;
            }
    }
    /**
     * Two full-screen layers are drawn, and the second, "bgqita", covers the first wherever it is
     * opaque.
     */
    public final void paintBackground(Graphics g){
    	Draw.draw(g, loadImage("qpbg"),
				0, 0, 240, 320, 0, 0, 0);
		Draw.draw(g, loadImage("bgqita"),
				0, 0, 240, 320, 0, 0, 0);
    }
}
