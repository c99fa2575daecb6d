/*
 * Runs a full-screen game canvas that loads packed resources, drives a state machine on its own
 * thread and draws every screen. The constructor reads the packed resource file into tables,
 * texts, frame and animation data, then starts a thread running run(). That thread polls keys,
 * which keyPressed and keyReleased store on the event thread, and calls blocking loops for menus,
 * level select, list scrolling and credits; each loop repaints through flushScreen. paint draws
 * according to the same state byte. Images are decoded lazily from a second resource according to
 * reference counts kept by loadStage and loadLevel, and scores, name, level count and sound are
 * kept in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is its own Runnable, so the game loop shares every field with paint and the key
 * callbacks, and it listens for the commands of the name entry form.
 */
public class GameScreen extends Canvas implements Runnable, CommandListener {
	// 资源数据文件路径 - 用于读取游戏资源和数据
	private String resPath = "/res.png";
	
	// 图像数据文件路径 - 用于读取图像资源
	private String resImagePath = "/resimg.png";
	
	/**
	 * Indexed by image number; entries stay null until adjustImageRefs decodes them and return to
	 * null when their count drops to zero.
	 */
	protected Image[] images;  // 加载的图像数组
	// 进度显示标志 - 控制是否显示加载进度
	private boolean showProgress = true;
	// 图像引用计数 - 跟踪每个图像被引用的次数，用于内存管理
	private byte[] imageRefCounts;
	/**
	 * Each entry is a newline-separated block; getText and getLine pick single lines, and the
	 * constructor replaces entries 0 to 3.
	 */
	protected String[] texts;  // 文本资源数组
	protected int[] spriteOffsets;  // 精灵偏移量数组
	/**
	 * Two ints per frame: the first holds the image index in bits 24-31 and the source x and y in
	 * two 12-bit fields biased by 2048; the second holds a type byte and 12-bit width and height.
	 */
	private int[] frameTable;  // 帧数据表
	/**
	 * The number of tables comes from the top byte of the resource header, and each table is read
	 * as a length-prefixed int array.
	 */
	private int[][] dataTables;  // 数据表数组（3 = 图像偏移，4 = 阶段偏移，5 = 关卡偏移）
	/**
	 * Each group lists members that pack a frame index in bits 20-30 and x and y offsets in two
	 * 10-bit fields biased by 512.
	 */
	protected int[][] frameGroups;  // 帧组数据
	protected int[][][] animations;  // 动画数据
	protected int[] animIds;  // 动画ID数组
	// 屏幕宽度和高度
	static short screenWidth = 128, screenHeight = 128;
	// 音效模式（从资源数据读取）
	static byte soundMode = 0;
	/**
	 * Read as pairs of bytes, raw key code first and replacement code second; keyPressed scans the
	 * pairs and uses the first match.
	 */
	private byte[] keyMap = null;  // 按键映射数组
	// 主循环线程 - 游戏主线程，处理游戏逻辑和渲染
	private Thread gameThread;
	// 待处理的按键 - 存储当前正在按下的按键
	private int pendingKey = 0;
	// 按键计时器 - 控制按键响应时间
	private byte keyHoldTimer = 0;
	// 按键冷却计时器 - 控制按键重复间隔
	private byte keyCooldown = 0;
	// 按键释放标志 - 标记按键是否已释放
	private int keyReleasedFlag = 0;
	// 帧计数器 - 用于动画和计时
	private int frameCounter = 10;
	// 当前选中的项目索引
	private int selectedIndex;
	// 列表可滚动的最大范围
	private int scrollLimit;
	// 菜单位置参数
	private int menuX;
	private int menuY;
	// 加载进度（百分比）
	private byte loadProgress;
	// 菜单可见的项目数量
	private byte optionCount;
	/**
	 * The line height below is derived once from this font, so changing the font here also changes
	 * menu, help and credit spacing.
	 */
	protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);  // 默认字体
	// 行高 - 文本行之间的垂直间距
	protected byte lineHeight = (byte)(font.getHeight() + 2);
	/**
	 * States without named constants: 3 ranking, 4 help, 5 credits, 6 sound settings.
	 */
	private byte state;  // 当前游戏状态
	// UI精灵集合 - 存储菜单、按钮等UI元素的精灵
	protected Vector uiSprites = new Vector();
	// 加载队列 - 存储需要加载的资源
	private Vector loadQueue = new Vector();
	protected Vector dataQueue = new Vector();  // 数据队列
	/**
	 * Created in run() after the UI stage has loaded, so it stays null during the splash and paint
	 * must not reach it there.
	 */
	private GameWorld world;  // 游戏世界对象
	/**
	 * Holds the help text already wrapped to the screen width; the help screen scrolls through it
	 * by setting selectedIndex.
	 */
	private String[] helpLines;  // 帮助文本行数组
	/**
	 * Ends the main loop in run() once set; the exit paths set it just before calling
	 * CatMID.quit().
	 */
	private boolean exitRequested = false;  // 退出请求标志
	// 暂停标志 - 控制游戏是否暂停
	private boolean paused = false;
	// 游戏状态常量 - 定义各种游戏状态
	private final byte stateLogo = 0;  // Logo显示状态
	// 开场画面状态（选择是否开启声音）
	private final byte stateSplash = 22;
	/**
	 * The state byte mixes these constants with the plain values 3 to 6, so a new state needs a
	 * value not used by either group.
	 */
	private final byte stateIntro = 1;  // 介绍状态
	private final byte stateMainMenu = 100;  // 主菜单状态
	private final byte stateGame = 101;  // 游戏进行中状态
	private final byte stateLevelSelect = 102;  // 关卡选择状态
	private final byte stateExitPrompt = 110;  // 退出提示状态
	private final byte stateExitConfirm = 111;  // 退出确认状态
	private final byte stateMoreGames = 112;  // 更多游戏状态
	// 启动画面计时器 - 控制启动画面显示时间
	public static int splashTimer = 0;
	// 返回提示显示标志 - 控制返回提示的显示
	public static boolean backPromptShown = false;
	/**
	 * When false, runMenu ignores the cancel keys and drawMenuFrame hides the cancel soft key
	 * icon.
	 */
	private boolean hasCancelOption = true;  // 是否有取消选项
	private String[] menuItems = null;  // 菜单项数组
	// 声音开关标志 - 控制游戏声音的开启和关闭
	static boolean soundOn = true;
	/**
	 * One slot per file in soundFiles with the same index; a slot is created on first play and
	 * closed when another sound replaces it.
	 */
	static Player[] players;  // 音频播放器数组
	/**
	 * The last three characters of each name choose the player type in playSound, so only mid and
	 * wav files can be played.
	 */
	static String[] soundFiles = {"end.mid", "hp.mid", "info.mid", "life.mid", "pass.mid", "score.mid", "cannon.wav", "dead.wav", "gun.wav", "roll.wav", "spring.wav", "spmusic.mid"};
	/**
	 * Holds the whole resource file with its first four bytes left zero, so the offsets in tables
	 * 4 and 5 count from the start of the file and can be passed straight to skip on a fresh
	 * stream.
	 */
	private byte[] packedData;  // 资源数据缓冲区
	/**
	 * Copied from runMenu's x and y; drawMenu reads only their signs to pick a centred, leading or
	 * trailing placement.
	 */
	private int[] menuPosition = new int[] {0, 0};  // 菜单位置坐标 {x, y}
	private byte[] menuMargins = new byte[] {8, 16};  // 菜单边距 {左边距, 上边距}
	// 左侧软键标志 - 控制左侧软键的显示和功能
	public boolean softKeysLeft = true;
	/**
	 * Advanced once per paint in the logo state, so the logo animation speed follows the repaint
	 * rate; at 70 paint switches to the main menu.
	 */
	int introStep = 0;  // 介绍步骤计数器
	Image[] logoImages = new Image[8];  // Logo图像数组
	Image[] splashImages = new Image[6];  // 启动画面图像数组
	Image moreGamesImage;  //更多游戏图像
	Image background = null;  // 背景图像
	// 加载队列中的帧数量
	private byte itemCount = -1;
	/**
	 * 0 and 2 sweep vertical bars from the left or right edge, 1 and 3 horizontal bars from the
	 * top or bottom; paint draws nothing extra while this is negative.
	 */
	private byte wipeDirection = -1;  // 屏幕擦除方向，-1表示无擦除
	private byte wipeSize;  // 擦除条宽度
	private int selectedLevel = 0;
	private int[] cheatInput = new int[3];  // 作弊码输入缓冲区
	/**
	 * checkCheat compares the first three accepted keys against each row here, position by
	 * position.
	 */
	private int[][] cheatCodes = new int[][] {{KEY_STAR, KEY_STAR, KEY_POUND}, {KEY_POUND, KEY_POUND, KEY_STAR}};  // 作弊码组：星号(*)星号(*)井号(#)；井号(#)井号(#)星号(*)
	private byte cheatIndex = 0;  // 作弊码索引
	private int score = 0;  // 当前分数
	private TextField nameField;
	private Command okCommand;
	private String playerName = "";
	/**
	 * Number of leading non-empty names in playerNames, set by submitScore and used to bound the
	 * ranking rows.
	 */
	private int rankCount = 0;
	int unlockedLevels = 1;
	private byte previousState = 0;  // 上一个游戏状态，用于状态回退
	private String recordStoreName = "cfg";  // 记录存储名称，用于保存游戏数据
	/**
	 * Kept sorted from highest to lowest by insertScore; an empty name in playerNames marks a free
	 * slot, not a zero score.
	 */
	private int[] scores = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};  // 分数数组，存储前10名的分数
	private String[] playerNames = new String[] {"", "", "", "", "", "", "", "", "", ""};  // 玩家名称数组，存储前10名的名称
	private byte creditsPhase = 0;
	private String[] creditLines = null;  // 制作人员名单行数组
	private String[] creditSource = null;
	/**
	 * Built in credits phase 0 from the credit text; each inner array is one page of lines shown
	 * by phases 1 and 2.
	 */
	private String[][] creditPages = null;  // 制作人员名单页面数组（名单结束后释放）
	private byte creditPage = 0;
	/**
	 * Index 0 is the horizontal centre and index 1 the y of the first line, which phase 2 lowers
	 * every frame.
	 */
	private short[] creditPos = new short[] {0, 0};  // 名单绘制位置 {x, y}

	/**
	 * 播放指定索引的游戏声音文件
	 * 
	 * 功能描述：
	 * - 根据索引加载并播放游戏中的音效或背景音乐
	 * - 支持MIDI和WAV格式的音频文件
	 * - 可停止当前正在播放的其他音频
	 * 
	 * @param o 用于获取资源文件流的对象
	 * @param index 要播放的音频文件索引，对应soundFiles数组中的索引；无效索引只停止播放
	 * @param loops 循环播放次数，0表示无限循环
	 * @param flag 是否停止当前正在播放的其他音频；为false且有音频正在播放时不做任何事
	 */
	static void playSound(Object o, int index, int loops, boolean flag) {
		// If any player is running and flag is false, the method returns without playing. If the
		// running one is the requested index it keeps playing; otherwise each running player is
		// stopped and closed, so passing -1 stops all sound.
		try {
			// 遍历所有播放器，检查是否有正在播放的音频
			for (int k = 0; k < players.length; k++) {
				// 如果当前播放器为空或者未在播放，则跳过
				if (players[k] == null || players[k].getState() != Player.STARTED) {
					continue;
				}
				// 如果不允许停止其他音频，直接返回
				if (!flag) {
					return;
				}
				// 如果当前播放的就是要播放的音频，直接返回
				if (k == index) {
					return;
				}
				// 停止当前正在播放的音频并释放资源
				players[k].stop();
				players[k].close();
				players[k] = null;
			}
			// 如果声音开关未开启或者index不在有效范围内，直接返回
			if (!soundOn || index < 0 || index >= players.length) {
				return;
			}
			// 如果当前索引的播放器为空，则创建新的播放器
			if (players[index] == null) {
				// 获取音频文件扩展名
				String ext = soundFiles[index].substring(soundFiles[index].length() - 3, soundFiles[index].length());
				// 获取资源输入流
				InputStream resource = o.getClass().getResourceAsStream("/" + soundFiles[index]);
				// 根据文件扩展名创建相应类型的播放器
				if (ext.equals("mid")) {
					players[index] = Manager.createPlayer(resource, "audio/midi");
				} else if (ext.equals("wav")) {
					players[index] = Manager.createPlayer(resource, "audio/x-wav");
				}
				// 实现播放器资源
				players[index].realize();
			}
			// 设置循环播放次数，0表示无限循环
			if (loops == 0) {
				// The Mobile Media API treats -1 as looping without end, so 0 from callers is
				// translated to it.
				loops = -1;
			}
			players[index].setLoopCount(loops);
			// 开始播放音频
			players[index].start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 游戏主类构造函数，负责初始化游戏所有核心组件和资源
	 * 
	 * 功能描述：
	 * - 初始化游戏基本设置和界面模式
	 * - 加载游戏记录和配置信息
	 * - 初始化音频播放器数组
	 * - 读取并解析游戏资源文件（图像、动画、数据表等）
	 * - 加载启动画面所需的图像资源
	 * - 设置游戏初始状态并启动游戏主循环线程
	 */
	public GameScreen() {
		// Any exception during loading is swallowed, leaving the constructor to finish without
		// starting the game thread.
		try {
			// 设置为全屏模式
			setFullScreenMode(true);
			// 加载游戏记录
			loadRecords();
			// 初始化音频播放器数组
			players = new Player[soundFiles.length];
			// 获取资源文件输入流
			InputStream resource = this.getClass().getResourceAsStream(resPath);
			DataInputStream stream = new DataInputStream(resource);
			// 读取并解析资源头信息
			int header = stream.readInt();
			boolean hasExtra = (header >> 23 & 0x1) != 0;  // 检查是否有额外数据
			dataTables = new int[header >> 24][];  // 初始化数据表数组
			int dataLength = header & 0x7fffff;  // 获取数据长度
			packedData = new byte[dataLength];  // 创建数据缓冲区
			// The data is stored from index 4 so that buffer positions equal file positions; the
			// four header bytes stay zero.
			stream.readFully(packedData, 4, dataLength - 4);  // 读取数据
			stream.close();
			// 创建内存输入流
			ByteArrayInputStream buffer = new ByteArrayInputStream(packedData);
			DataInputStream packed = new DataInputStream(buffer);
			// Skips the four zero bytes so the tables are read from the same position they had in
			// the file.
			packed.skip(4L);  // 跳过头信息
			// 读取数据表
			for (int k = 0; k < dataTables.length; k++) {
				dataTables[k] = (int[])readArray(packed, 0, 1);
			}
			// 初始化图像资源
			images = new Image[dataTables[3].length];
			imageRefCounts = new byte[images.length];  // 初始化图像引用计数
			for (int k = 0; k < imageRefCounts.length; k++) {
				imageRefCounts[k] = 0;
			}
			packed.readUTF();  // 跳过一个字符串
			texts = (String[])readArray(packed, 0, 0);  // 读取文本资源
			// The printed values come from the file, then entries 0 to 3 are replaced: 0 is the
			// main menu, 1 the in-game menu, 2 the credits text and 3 the help text, each with one
			// item per line.
			for (int k = 0; k < texts.length; k++) {
				System.out.println(k + " = " + texts[k]);
				switch (k) {
					case 0:
						texts[k] = "继续游戏\n新的游戏\n更多游戏\n排行榜\n帮助信息\n关于游戏\n游戏设置\n退出游戏";
						break;
					case 1:
						texts[k] = "返回游戏\n重玩本关\n排行榜\n帮助信息\n回主菜单";
						break;
					case 2:
						texts[k] = "#示例互动为\n铁甲金刚暴力版\n#游戏的软件著作权人。\n#示例互动工作室\n#在中国大陆从事本\n#游戏的商业运营。\n#示例互动工作室\n#同时负责处理本游戏运\n#营的相关客户服务及技\n#术支持。\n#客服电话\n400-000-0000\n#客服信箱\nservice\n@mail.example";
						break;
					case 3:
						texts[k] = "#【描述】\n罗比是地下世界的生物机器人，在上一代中罗比完成了他在地下金属世界的全部历险,来到了地面世界.然而,地面统治者并不欢迎这位不速之客。把罗比抓了起来关入了纯金属的地下迷宫......\n#【规则】\n本游戏为动作探险类游戏。游戏共有21关。每关玩家操作罗比到达穿越管道，消灭敌人，通过障隘后到达指定传送点即通过本关。\n游戏中消灭敌人或拾取零件可以获得一定分数，其次还有时间奖励分。过关时间越短，时间奖励分越高。\n#【操作】\n左功能键弹出菜单，右功能键放炸弹，下键(或8键)收缩成球体或在攀爬时跳跃，上键(或2键)跳跃或从收缩状态恢复，左键(或4键)向左移动，右键(或6键)向右移动。数字键1可以浏览地图。#键开启/关闭音效。\n#【提示】\n注意，当罗比被碰晕或被感染时不能收缩。";
						break;
				}
			}
			spriteOffsets = (int[])readArray(packed, 0, 1);  // 读取精灵偏移量
			// The first read gives the frame count, doubled because each frame uses two ints; that
			// count is passed on so no second length prefix is read.
			frameTable = new int[packed.readShort() << 1];  // 读取帧表
			frameTable = (int[])readArray(packed, frameTable.length, 1);
			// 读取帧组数据
			short groupCount = packed.readShort();
			frameGroups = new int[groupCount][];
			for (int k = 0; k < groupCount; k++) {
				frameGroups[k] = (int[])readArray(packed, 0, 1);
			}
			// 读取动画数据
			byte animCount = packed.readByte();
			animIds = new int[animCount];
			animations = new int[animCount][][];
			for (int k = 0; k < animCount; k++) {
				animIds[k] = packed.readInt();
				byte subCount = packed.readByte();
				animations[k] = new int[subCount][];
				for (int m = 0; m < subCount; m++) {
					animations[k][m] = (int[])readArray(packed, 0, 1);
				}
			}
			// 读取额外配置数据
			if (hasExtra) {
				soundMode = packed.readByte();
				screenWidth = packed.readShort();
				screenHeight = packed.readShort();
				byte keyCount = packed.readByte();
				if (keyCount > 0) {
					// The count is shifted left once because each mapping is a pair of bytes.
					keyMap = (byte[])readArray(packed, keyCount << 1, 3);
				}
			}
			packed.close();
			// 更新屏幕尺寸
			screenWidth = (short)getWidth();
			screenHeight = (short)getHeight();
			// 初始化加载队列项目数
			itemCount = countItems(loadQueue);
			// 加载各种图像资源
			for (int k = 0; k < logoImages.length; k++) {
				logoImages[k] = loadImage("/splogo" + k + ".png");
			}
			for (int k = 0; k < splashImages.length; k++) {
				splashImages[k] = loadImage("/sp" + k + ".png");
			}
			moreGamesImage = loadImage("/splast.png");
			background = loadImage("/bg.png");
			// 设置初始状态并启动游戏主线程
			state = stateSplash;
			gameThread = new Thread(this);
			gameThread.start();
		} catch (Exception e) {
		}
	}

	/**
	 * 加载指定路径的图像资源
	 * 
	 * @param path 图像文件的路径
	 * @return 加载成功的Image对象，加载失败时返回null
	 */
	private Image loadImage(String path) {
		// Returns null when the file is missing, and paint code that draws these images gets null
		// in that case.
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * 卸载指定关卡的资源，释放内存空间
	 * 
	 * 功能描述：
	 * - 减少关卡所用图像的引用计数
	 * - 清空关卡的各种数据结构引用
	 * 
	 * @param level 要卸载的关卡对象
	 */
	void unloadLevel(GameWorld level) {
		// Mode 0 only lowers the counts; the images stay decoded until the next call with bit 2
		// set frees those that reached zero.
		adjustImageRefs(level.tileSet, 0);
		level.tileSet = null;
		level.title = null;
		level.tileInfo = null;
		level.tileFlags = null;
		level.tileImages = null;
		level.textLines = null;
		level.levelFlags = null;
		level.cellGrid = null;
	}

	/**
	 * 加载游戏关卡数据
	 * 
	 * 功能描述：
	 * - 卸载当前关卡后加载指定索引的关卡数据
	 * - 读取并解析关卡的各种信息（图像、文本、标志等）
	 * - 设置关卡的视口和相关参数
	 * - 管理图像资源的引用计数
	 * 
	 * @param index 要加载的关卡索引
	 * @param level 关卡数据存储对象
	 * @param flag 是否立即加载图像资源
	 * @return 索引有效返回true，否则返回false
	 */
	boolean loadLevel(int index, GameWorld level, boolean flag) {
		// 首先卸载当前关卡的资源
		unloadLevel(level);
		// 检查索引是否在有效范围内
		if (dataTables[5] == null || index < 0 || index >= dataTables[5].length) {
			return false;
		}
		// 创建输入流以读取关卡数据
		ByteArrayInputStream buffer = new ByteArrayInputStream(packedData);
		DataInputStream stream = new DataInputStream(buffer);
		try {
			try {
				// 跳到指定关卡的位置
				stream.skip(dataTables[5][index]);
				// 读取关卡标题
				level.title = stream.readUTF();
				// 读取图块集
				level.tileSet = (short[])readArray(stream, 0, 2);
				// 读取文本行和标志
				String[] names = (String[])readArray(stream, 0, 0);
				int[] flagsArr = (int[])readArray(stream, 0, 1);
				// 读取关卡详细信息
				level.tileInfo = new byte[12];
				stream.read(level.tileInfo);
				// Exactly five ints are read here with no length prefix, unlike the arrays around
				// it.
				level.tileFlags = (int[])readArray(stream, 5, 1);
				// 读取图块图像信息
				short tileImageCount = stream.readShort();
				if (tileImageCount > 0) {
					level.tileImages = (short[])readArray(stream, tileImageCount * 2, 2);
				}
				// 读取对象引用
				for (int k = 0; k < 2; k++) {
					short bytesLen = stream.readShort();
					level.objectRefs[k] = new byte[bytesLen];
					stream.read(level.objectRefs[k]);
				}
				// 读取关卡数据
				short rowCount = stream.readShort();
				// One extra row is allocated because row 0 takes the names and flags read near the
				// start of the level record.
				level.textLines = new String[rowCount + 1][];
				level.levelFlags = new int[rowCount + 1][];
				level.textLines[0] = names;
				level.levelFlags[0] = flagsArr;
				for (int k = 0; k < rowCount; k++) {
					level.textLines[k + 1] = (String[])readArray(stream, 0, 0);
					level.levelFlags[k + 1] = (int[])readArray(stream, 0, 1);
				}
				// 读取网格数据
				byte cols = stream.readByte();
				byte rows = stream.readByte();
				level.cellGrid = new int[rows][];
				for (int k = 0; k < rows; k++) {
					level.cellGrid[k] = (int[])readArray(stream, cols, 1);
				}
				// 设置视口
				level.viewport[8] = (short)(cols * level.tileInfo[6] + rows * level.tileInfo[9]);
				level.viewport[9] = (short)(rows * level.tileInfo[8] + cols * level.tileInfo[7]);
				level.viewport[10] = cols;
				level.viewport[11] = rows;
			} catch (Exception e) {
			}
			stream.close();
			// 调整图像引用计数
			adjustImageRefs(level.tileSet, flag ? 3 : 1);
			images[1] = null;
			images[26] = null;
			return true;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * 从数据流中读取不同类型的数组数据
	 * 
	 * 功能描述：
	 * - 支持读取String、int、short、byte四种类型的数组
	 * - 未指定长度时先从流中读取长度
	 * 
	 * @param stream 数据输入流
	 * @param count 要读取的数组长度，0表示从流中读取长度
	 * @param type 数据类型：0=String, 1=int, 2=short, 3=byte
	 * @return 读取的数组对象，长度无效或类型未知时返回null
	 */
	protected Object readArray(DataInputStream stream, int count, int type) throws IOException {
		// 如果未指定长度，从流中读取长度信息
		if (count <= 0) {
			// A non-positive count tells the method to read a short length prefix from the stream
			// first.
			count = stream.readShort();
		}
		// A zero or negative length returns null rather than an empty array, so callers must check
		// for null.
		if (count <= 0) {
			return null;
		}
		// 根据类型读取相应的数组
		switch (type) {
			case 0: // String数组
				String[] strArray = new String[count];
				for (int k = 0; k < count; k++) {
					strArray[k] = stream.readUTF();
				}
				return strArray;
			case 1: // int数组
				int[] intArray = new int[count];
				for (int k = 0; k < count; k++) {
					intArray[k] = stream.readInt();
				}
				return intArray;
			case 2: // short数组
				short[] shortArray = new short[count];
				for (int k = 0; k < count; k++) {
					shortArray[k] = stream.readShort();
				}
				return shortArray;
			case 3: // byte数组
				byte[] byteArray = new byte[count];
				// A single read call fills the array, whereas the other types read element by
				// element.
				stream.read(byteArray);
				return byteArray;
			default:
				return null;
		}
	}

	/**
	 * 将不同类型的数组写入数据流
	 * 
	 * 功能描述：
	 * - 支持写入String、int、short、byte四种类型的数组
	 * - null数组写入长度0
	 * 
	 * @param stream 数据输出流
	 * @param o 要写入的数组对象
	 * @param type 数据类型：0=String, 1=int, 2=short, 3=byte
	 */
	protected void writeArray(DataOutputStream stream, Object o, int type) throws IOException {
		// 处理null数组的情况
		if (o == null) {
			// A null array is written as length 0, which readArray turns back into null, so null
			// survives a round trip.
			stream.writeShort(0);
			return;
		}
		// 根据类型写入相应的数组
		switch (type) {
			// Each case writes the same short length prefix that readArray expects when called
			// with a count of 0.
			case 0: // String数组
				String[] strArray = (String[])o;
				stream.writeShort(strArray.length);
				for (int k = 0; k < strArray.length; k++) {
					stream.writeUTF(strArray[k]);
				}
				break;
			case 1: // int数组
				int[] intArray = (int[])o;
				stream.writeShort(intArray.length);
				for (int k = 0; k < intArray.length; k++) {
					stream.writeInt(intArray[k]);
				}
				break;
			case 2: // short数组
				short[] shortArray = (short[])o;
				stream.writeShort(shortArray.length);
				for (int k = 0; k < shortArray.length; k++) {
					stream.writeShort(shortArray[k]);
				}
				break;
			case 3: // byte数组
				byte[] byteArray = (byte[])o;
				stream.writeShort(byteArray.length);
				stream.write(byteArray);
		}
	}

	/**
	 * 调整图像引用计数，并可按计数加载或释放图像资源
	 * 
	 * 功能描述：
	 * - 增加或减少给定图像的引用计数
	 * - 释放引用计数为0的图像，加载有引用但尚未加载的图像
	 * - 加载时更新加载进度
	 * 
	 * @param refs 图像索引数组
	 * @param mode 操作标志：位1置位时增加引用计数，否则减少；位2置位时加载/释放图像
	 */
	void adjustImageRefs(short[] refs, int mode) {
		// Indices outside the images array are skipped, so bad references change no counter.
		if (refs != null) {
			for (int k = 0; k < refs.length; k++) {
				short ref = refs[k];
				if (ref >= 0 && ref < images.length) {
					if ((mode & 1) != 0) {
						imageRefCounts[ref]++;
					} else {
						imageRefCounts[ref]--;
					}
				}
			}
		}
		// Bit 2 first frees every image whose count is zero or less, then counts images that are
		// referenced but not yet decoded.
		if ((mode & 2) != 0) {
			int pending = 0;
			for (int k = 0; k < imageRefCounts.length; k++) {
				if (imageRefCounts[k] <= 0) {
					images[k] = null;
				} else if (images[k] == null) {
					pending++;
				}
			}
			if (pending > 0) {
				// States 0 and 1 show no progress; in the splash state paint hides the bar itself,
				// because world is not created yet.
				if (state > 1) {
					loadProgress = 10;
					flushScreen();
				}
				int loaded = 0;
				try {
					InputStream resource = this.getClass().getResourceAsStream(resImagePath);
					DataInputStream stream = new DataInputStream(resource);
					// Offsets in table 3 count from the start of the image resource, so this skip
					// puts the stream on the first image.
					stream.skipBytes(dataTables[3][0]);
					for (int k = 0; k < imageRefCounts.length; k++) {
						if (imageRefCounts[k] > 0 && images[k] == null) {
							// Each image is stored as a short length followed by its encoded
							// bytes.
							short length = stream.readShort();
							byte[] bytes = new byte[length];
							stream.readFully(bytes);
							images[k] = Image.createImage(bytes, 0, length);
							loaded++;
							if (state > 1) {
								// Progress starts at 10 and grows to 100 as images finish; with 4
								// pending, after the first image it is 10 + 90 * 1 / 4 = 32.
								loadProgress = (byte)(10 + 90 * loaded / pending);
								flushScreen();
							}
						} else if (k + 1 < imageRefCounts.length) {
							// Images that are not needed are skipped by the gap between their
							// offset and the next one; the stream stays aligned only while each
							// gap equals 2 plus the stored length.
							stream.skipBytes(dataTables[3][k + 1] - dataTables[3][k]);
						}
					}
					// A value of -1 hides the bar, because paint draws it only while loadProgress
					// is above zero.
					if (loadProgress >= 0) {
						loadProgress = -1;
						flushScreen();
					}
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 释放数据队列并调整图像引用计数
	 * 
	 * 功能描述：
	 * - 减少队列中第一个元素（图像索引数组）所引用图像的引用计数
	 * - 清空队列
	 * 
	 * @param queue 要释放的数据队列
	 */
	void releaseQueue(Vector queue) {
		// Element 0 is the image reference array that loadStage added, so its images lose one
		// reference before the queue empties.
		if (queue.size() > 0) {
			adjustImageRefs((short[])queue.elementAt(0), 0);
		}
		queue.removeAllElements();
	}

	/**
	 * 加载游戏阶段数据到队列中
	 * 
	 * 功能描述：
	 * - 清空现有队列
	 * - 读取指定阶段的图像引用和帧数据并存入队列
	 * - 可选地加载相关的图像资源
	 * 
	 * @param index 要加载的阶段索引
	 * @param queue 用于存储加载数据的队列
	 * @param flag 是否同时加载图像资源
	 * @return 总是返回true
	 */
	boolean loadStage(int index, Vector queue, boolean flag) {
		// 释放队列，准备加载新的阶段数据
		releaseQueue(queue);
		// 创建输入流以读取阶段数据
		ByteArrayInputStream buffer = new ByteArrayInputStream(packedData);
		DataInputStream stream = new DataInputStream(buffer);
		short[] refs = null;
		try {
			try {
				// 跳到指定阶段的位置
				stream.skip(dataTables[4][index]);
				// 读取图像引用
				refs = (short[])readArray(stream, 0, 2);
				// 读取阶段相关数据
				int[] data = (int[])readArray(stream, 0, 1);
				// 将数据添加到队列中
				queue.addElement(refs);
				queue.addElement(data);
			} catch (Exception e) {
			}
			stream.close();
			// 调整图像引用计数
			adjustImageRefs(refs, flag ? 3 : 1);
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * 绘制精灵组中的一帧
	 * 
	 * 功能描述：
	 * - 绘制精灵组中的特定帧
	 * - 支持帧组引用和可选的单个成员
	 * 
	 * @param graphics 图形上下文
	 * @param group 精灵组数据
	 * @param x 绘制位置X坐标
	 * @param y 绘制位置Y坐标
	 * @param frame 帧索引
	 * @param index 只绘制的成员索引，负数表示全部
	 * @param clip 剪切区域
	 */
	void drawSpriteGroup(Graphics graphics, int[] group, int x, int y, int frame, int index, short[] clip) {
		// A negative frame gives a negative remainder, which returns without drawing; larger
		// frames wrap, so frame 5 of a 3-slot group draws slot 2.
		int slot = frame % group.length;
		if (slot < 0 || slot >= group.length) {
			return;
		}
		int[] members = new int[] {group[slot]};
		// A set top bit means the rest of the value indexes frameGroups; otherwise the slot value
		// is a single member.
		if (members[0] >> 31 != 0) {
			members = frameGroups[members[0] & 0x7fffffff];
		}
		for (int k = 0; k < members.length; k++) {
			if (index >= 0 && k != index) {
				continue;
			}
			// For example 0x580DFE unpacks to frame 5, dx = 515 - 512 = 3 and dy = 510 - 512 = -2.
			drawFrame(graphics, members[k] >> 20 & 0x7ff, x + ((members[k] >> 10 & 0x3ff) - 512), y + ((members[k] & 0x3ff) - 512), clip, 0);
		}
	}

	/**
	 * 绘制精灵集合中的特定精灵，剪切区域为整个屏幕
	 * 
	 * @param graphics 图形上下文
	 * @param set 精灵集合数据
	 * @param x 绘制位置X坐标
	 * @param y 绘制位置Y坐标
	 * @param frame 帧索引
	 * @param index 只绘制的成员索引，负数表示全部
	 */
	void drawSpriteSet(Graphics graphics, Vector set, int x, int y, int frame, int index) {
		// A set with fewer than two elements has no frame data yet, so nothing is drawn while a
		// stage is missing.
		if (set.size() < 2) {
			return;
		}
		drawSpriteGroup(graphics, (int[])set.elementAt(1), x, y, frame, index, new short[] {0, 0, screenWidth, screenHeight});
	}

	/**
	 * 计算精灵集合中的帧数量
	 * 
	 * @param v 精灵集合数据
	 * @return 精灵集合中的帧数量，集合元素不足时返回-1
	 */
	private byte countItems(Vector v) {
		// Counts the slots in element 1, the frame data of the set; the result is cast to byte.
		if (v.size() < 2) {
			return -1;
		}
		return (byte)((int[])v.elementAt(1)).length;
	}

	/**
	 * 绘制指定索引的帧图像，处理图像的剪切
	 * 
	 * 功能描述：
	 * - 根据帧索引获取对应的图像和帧数据
	 * - 类型为1或3时交换宽高
	 * - 处理剪切区域，完全不可见时不绘制
	 * 
	 * @param graphics 图形上下文
	 * @param index 帧索引
	 * @param x 绘制中心X坐标
	 * @param y 绘制中心Y坐标
	 * @param clip 剪切区域
	 * @param offset 源图像中的额外X偏移
	 */
	void drawFrame(Graphics graphics, int index, int x, int y, short[] clip, int offset) {
		// Each frame uses two ints, so frame n starts at 2n in frameTable.
		int base = index << 1;
		Image image = images[frameTable[base] >> 24 & 0xff];
		int offX = (frameTable[base] >> 12 & 0xfff) - 2048 + offset;
		int offY = (frameTable[base] & 0xfff) - 2048;
		int type = frameTable[base + 1] >> 24 & 0xff;
		int w = frameTable[base + 1] >> 12 & 0xfff;
		int h = frameTable[base + 1] & 0xfff;
		if (image == null) {
			return;
		}
		// For types 1 and 3 width and height are exchanged before centring and clipping.
		if (type == 1 || type == 3) {
			int swap = w;
			w = h;
			h = swap;
		}
		// The frame is centred on x and y; a 16 by 8 frame at (50, 40) covers 42 to 58 across and
		// 36 to 44 down.
		int left = x - (w >> 1);
		int top = y - (h >> 1);
		int x1 = left;
		int y1 = top;
		int x2 = w + x1;
		int y2 = h + y1;
		if (clip != null) {
			if (x1 < clip[0]) {
				x1 = clip[0];
			}
			if (y1 < clip[1]) {
				y1 = clip[1];
			}
			if (x2 > clip[2]) {
				x2 = clip[2];
			}
			if (y2 > clip[3]) {
				y2 = clip[3];
			}
		}
		// Stops when clipping leaves no area or the rectangle lies entirely off screen.
		if (x2 <= x1 || y2 <= y1) {
			return;
		}
		if (x1 >= screenWidth || y1 >= screenHeight) {
			return;
		}
		if (x2 <= 0 || y2 <= 0) {
			return;
		}
		graphics.setClip(x1, y1, x2 - x1, y2 - y1);
		// The clip shows only the frame's rectangle while the whole image is shifted so that
		// source point (offX, offY) lands on its top left; with offX 32 and left 42 the image is
		// drawn at x 10.
		graphics.drawImage(image, left - offX, top - offY, Graphics.TOP | Graphics.LEFT);
		// The clip goes back to the whole screen because other drawing code assumes an unclipped
		// context.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * 计算指定索引帧图像的边界矩形
	 * 
	 * @param x 中心X坐标
	 * @param y 中心Y坐标
	 * @param frame 帧索引
	 * @param bounds 输出边界矩形 {左, 上, 右, 下}
	 */
	void computeFrameBounds(int x, int y, int frame, short[] bounds) {
		// Uses the same unpacking and width and height exchange as drawFrame, so the rectangle
		// matches what drawFrame would cover before clipping.
		int base = frame << 1;
		int w = frameTable[base + 1] >> 12 & 0xfff;
		int h = frameTable[base + 1] & 0xfff;
		int type = frameTable[base + 1] >> 24 & 0xff;
		if (type == 1 || type == 3) {
			int swap = w;
			w = h;
			h = swap;
		}
		bounds[0] = (short)(x - (w >> 1));
		bounds[1] = (short)(y - (h >> 1));
		bounds[2] = (short)(bounds[0] + w);
		bounds[3] = (short)(bounds[1] + h);
	}

	/**
	 * 计算帧或帧组合并后的边界矩形
	 * 
	 * @param x 中心X坐标
	 * @param y 中心Y坐标
	 * @param frame 帧数据（最高位置位时为帧组索引）
	 * @param bounds 输出边界矩形
	 * @param index 只计算的成员索引，负数表示全部
	 */
	void computeGroupBounds(int x, int y, int frame, short[] bounds, int index) {
		// The first selected member writes bounds directly and each later one widens it through
		// tmp; if index selects no member, bounds keeps its old values.
		short[] tmp = new short[] {0, 0, 0, 0};
		int[] members = new int[] {frame};
		int first = 0;
		if (frame >> 31 != 0) {
			members = frameGroups[frame & 0x7fffffff];
		}
		if (members.length <= 0) {
			return;
		}
		for (int k = 0; k < members.length; k++) {
			if (index >= 0 && k != index) {
				continue;
			}
			int fr = members[k] >> 20 & 0x7ff;
			int dx = (members[k] >> 10 & 0x3ff) - 512;
			int dy = (members[k] & 0x3ff) - 512;
			if (first == 0) {
				computeFrameBounds(x + dx, y + dy, fr, bounds);
				first = 1;
			} else {
				computeFrameBounds(x + dx, y + dy, fr, tmp);
				if (bounds[0] > tmp[0]) {
					bounds[0] = tmp[0];
				}
				if (bounds[1] > tmp[1]) {
					bounds[1] = tmp[1];
				}
				if (bounds[2] < tmp[2]) {
					bounds[2] = tmp[2];
				}
				if (bounds[3] < tmp[3]) {
					bounds[3] = tmp[3];
				}
			}
		}
	}

	/**
	 * 格式化文本，将占位符%0～%9替换为实际值
	 * 
	 * @param text 包含占位符的文本模板
	 * @param args 替换占位符的值数组
	 * @return 格式化后的文本
	 */
	String formatText(String text, String[] args) {
		// For example "Level %0" with {"3"} gives "Level 3", and "%%" gives a single "%".
		String result = "";
		for (int k = 0; k < text.length(); k++) {
			char ch = text.charAt(k);
			if (ch != '%') {
				result += ch;
				continue;
			}
			// The character after '%' is taken as the placeholder digit. An index past args, or a
			// null arg, inserts nothing. Any other character, or a '%' at the end, is kept as is.
			k++;
			char next = k < text.length() ? text.charAt(k) : '%';
			if (next >= '0' && next <= '9') {
				int argIndex = next - '0';
				if (argIndex < args.length && args[argIndex] != null) {
					result += args[argIndex];
				}
			} else {
				result += next;
			}
		}
		return result;
	}

	/**
	 * 刷新屏幕，请求重绘并立即处理重绘请求
	 */
	void flushScreen() {
		// serviceRepaints waits until paint has run, so the blocking loops on the game thread see
		// each frame drawn before they sleep.
		repaint();
		serviceRepaints();
	}

	/**
	 * 线程睡眠方法，使当前线程暂停指定的毫秒数，忽略异常
	 * 
	 * @param ms 线程睡眠的毫秒数
	 */
	void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	/**
	 * 获取指定索引的文本资源，支持完整文本或指定行的文本获取
	 * 
	 * @param index 文本资源的主索引
	 * @param line 文本行的索引，负数表示获取完整文本
	 * @return 获取的文本内容，如果索引无效则返回null
	 */
	String getText(int index, int line) {
		if (index < 0 || index >= texts.length) {
			return null;
		}
		if (line < 0) {
			return texts[index];
		}
		return getLine(texts[index], line);
	}

	/**
	 * 从指定的文本中提取指定行的内容
	 * 
	 * @param text 输入的文本字符串
	 * @param line 要提取的行索引
	 * @return 提取的指定行内容，如果索引超出范围则返回空字符串
	 */
	String getLine(String text, int line) {
		while (text.length() > 0) {
			int newline = text.indexOf('\n');
			String current;
			if (newline < 0) {
				current = text;
				text = "";
			} else {
				current = text.substring(0, newline);
				text = text.substring(newline + 1);
			}
			if (line <= 0) {
				return current;
			}
			line--;
		}
		return "";
	}

	/**
	 * 测量多行文本的最大宽度和各行宽度
	 * 
	 * @param lines 要测量的文本行
	 * @param widths 存储每行宽度的数组，可为null
	 * @return 最大行宽，lines为null时返回0
	 */
	int measureLines(String[] lines, int[] widths) {
		if (lines == null) {
			return 0;
		}
		// lines must hold at least one entry, and widths, when given, must be at least as long as
		// lines.
		int width = font.stringWidth(lines[0]);
		if (widths != null) {
			widths[0] = width;
		}
		for (int k = 1; k < lines.length; k++) {
			int otherWidth = font.stringWidth(lines[k]);
			if (widths != null) {
				widths[k] = otherWidth;
			}
			if (width < otherWidth) {
				width = otherWidth;
			}
		}
		return width;
	}

	/**
	 * 将文本按换行符分割为字符串数组
	 * 
	 * 功能描述：
	 * - 遍历文本，按换行符分割
	 * - 遇到位于开头的换行符时停止分割，剩余部分作为最后一行
	 * 
	 * @param text 输入的文本字符串
	 * @return 分割后的文本数组
	 */
	String[] splitLines(String text) {
		Vector vector = new Vector();
		while (true) {
			int newline = text.indexOf('\n');
			// For example "a\n\nb" yields {"a", "\nb"}: the second newline sits at index 0, which
			// stops the split.
			if (newline <= 0) {
				break;
			}
			vector.addElement(text.substring(0, newline));
			text = text.substring(newline + 1);
		}
		vector.addElement(text);
		String[] lines = new String[vector.size()];
		for (int k = 0; k < vector.size(); k++) {
			lines[k] = (String)vector.elementAt(k);
		}
		vector.removeAllElements();
		return lines;
	}

	/**
	 * 将文本按指定最大宽度自动换行
	 * 
	 * 功能描述：
	 * - 遍历文本，按换行符和字体宽度换行
	 * - 英文单词不在中间断开
	 * 
	 * @param text 输入的文本字符串
	 * @param maxWidth 最大宽度
	 * @return 换行后的文本数组
	 */
	String[] wrapText(String text, int maxWidth) {
		// Characters are added one by one and each candidate line is measured; a newline ends the
		// line at once. If each digit is a third of maxWidth wide, "12345" becomes "123" and "45".
		Vector vector = new Vector();
		int length = text.length();
		String line = "";
		for (int pos = 0; pos < length; pos++) {
			char ch = text.charAt(pos);
			if (ch == '\n') {
				vector.addElement(line);
				line = "";
				continue;
			}
			String candidate = line + ch;
			// An overflow on a character outside 'A' to 'z' closes the current line and starts the
			// next one with that character.
			if (font.stringWidth(candidate) > maxWidth) {
				// The range 'A' to 'z' also covers [ \ ] ^ _ and `, which are kept whole like
				// letters. On overflow inside a word, pos walks back to the character before the
				// word. back counts the word's earlier letters plus that character, and all of
				// them are cut from line. The next line starts with that character, and the word
				// is scanned again from there. A word that already starts the line is cut where
				// it overflows instead.
				if (ch >= 'A' && ch <= 'z') {
					int back = 0;
					do {
						pos--;
						ch = text.charAt(pos);
						back++;
					} while (ch >= 'A' && ch <= 'z' && back < line.length());
					if (back < line.length()) {
						line = line.substring(0, line.length() - back);
					} else {
						pos += back;
						ch = text.charAt(pos);
					}
				}
				vector.addElement(line);
				line = "" + ch;
			} else {
				line = candidate;
			}
		}
		// A trailing empty line is dropped, but empty lines made by consecutive newlines are kept.
		if (line.length() > 0) {
			vector.addElement(line);
		}
		String[] lines = new String[vector.size()];
		for (int k = 0; k < vector.size(); k++) {
			lines[k] = (String)vector.elementAt(k);
		}
		vector.removeAllElements();
		return lines;
	}

	/**
	 * 绘制带阴影的文本，阴影向右下偏移一个像素
	 * 
	 * @param text 要绘制的文本
	 * @param x 绘制位置X坐标
	 * @param y 绘制位置Y坐标
	 * @param graphics 图形上下文
	 * @param color 文本颜色
	 * @param shadowColor 阴影颜色，0x15946A表示不绘制阴影
	 */
	static void drawOutlinedText(String text, int x, int y, Graphics graphics, int color, int shadowColor) {
		if (shadowColor != 0x15946A) {
			graphics.setColor(shadowColor);
			graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setColor(color);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 绘制文本框，支持文本的滚动显示和背景绘制
	 * 
	 * 功能描述：
	 * - 绘制文本框背景
	 * - 从指定行开始显示文本，以'#'开头的行用标题颜色绘制
	 * - 绘制滚动箭头指示可滚动方向
	 * 
	 * @param graphics 图形上下文
	 * @param x 绘制位置X坐标
	 * @param y 绘制位置Y坐标
	 * @param w 文本框宽度
	 * @param h 文本框高度
	 * @param lines 文本行数组
	 * @param first 第一行文本的索引
	 */
	void drawTextBox(Graphics graphics, int x, int y, int w, int h, String[] lines, int first) {
		// Rows fit into h divided by lineHeight; with h 96 and lineHeight 14 that is 6 rows, the
		// last shown line being first + 5.
		drawPanel(graphics, x, y, w, h, 0x663300, true);
		int indent = 0;
		graphics.setClip(x, y, w, h);
		int textY = y + 1;
		int visibleLines = h / lineHeight;
		for (int k = 0; k < visibleLines; k++) {
			int index = k + first;
			if (index >= lines.length) {
				break;
			}
			// A separator is drawn above every row except the first.
			if (k > 0) {
				graphics.setColor(0);
				graphics.drawLine(x + indent, textY - 1, x + w - 1, textY - 1);
			}
			// A leading '#' marks a heading: the mark is dropped, the line is drawn in orange, and
			// it takes two extra pixels of height.
			if (lines[index].length() > 0 && lines[index].charAt(0) == '#') {
				textY++;
				drawOutlinedText(lines[index].substring(1), x + indent + 1, textY, graphics, 0xff9900, 0x15946A);
				textY++;
			} else {
				drawOutlinedText(lines[index], indent + x + 1, textY, graphics, 0xffffff, 0x15946A);
			}
			textY += lineHeight;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The arrows use selectedIndex and scrollLimit from scrollList, not the first parameter,
		// so they are right only when first equals selectedIndex.
		if (selectedIndex > 0) {
			drawSpriteSet(graphics, uiSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
		}
		if (selectedIndex + 1 < scrollLimit) {
			drawSpriteSet(graphics, uiSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
		}
	}

	/**
	 * 用数字图像帧绘制数字字符串
	 * 
	 * 功能描述：
	 * - 支持绘制数字字符（0-9）以及'-'、'/'、'+'
	 * - 其他字符只占位不绘制
	 * 
	 * @param graphics 图形上下文
	 * @param x 绘制位置X坐标
	 * @param y 绘制位置Y坐标
	 * @param text 要显示的数字字符串
	 * @param rightAlign 是否右对齐显示
	 * @param clip 剪切区域
	 */
	protected void drawScoreNumber(Graphics graphics, int x, int y, String text, boolean rightAlign, short[] clip) {
		// Glyphs sit 9 pixels apart on screen but 8 pixels apart in the source strip, so digit d
		// is cut from offset 8d; "12" cuts at 8 and 16.
		int charWidth = 9;
		if (rightAlign) {
			x -= text.length() * charWidth;
		}
		// Member 3 of UI frame 1 holds the digit strip; its packed value gives the frame and its
		// offset from the pen position.
		int[] frameSet = (int[])uiSprites.elementAt(1);
		if (frameSet.length < 4) {
			return;
		}
		int frame = frameSet[3] >> 20 & 0x7ff;
		int offX = (frameSet[3] >> 10 & 0x3ff) - 512;
		int offY = (frameSet[3] & 0x3ff) - 512;
		for (int k = 0; k < text.length(); k++) {
			char ch = text.charAt(k);
			int digit = ch - '0';
			switch (ch) {
				case '-':
					digit = 10;
					break;
				case '/':
					digit = 11;
					break;
				case '+':
					digit = 12;
					break;
			}
			// '-', '/' and '+' map to cells 10 to 12; any other character advances the pen by one
			// glyph without drawing.
			if (digit < 0 || digit > 12) {
				x += charWidth;
				continue;
			}
			int subOffset = digit * (charWidth - 1);
			drawFrame(graphics, frame, offX + x, offY + y, clip, subOffset);
			x += charWidth;
		}
	}

	/**
	 * 绘制面板，可带边框
	 * 
	 * 功能描述：
	 * - 用指定颜色填充面板背景
	 * - 可选地用UI精灵绘制边框、四角和装饰
	 * 
	 * @param graphics 图形上下文
	 * @param x 绘制位置X坐标
	 * @param y 绘制位置Y坐标
	 * @param w 面板宽度
	 * @param h 面板高度
	 * @param color 填充颜色，0x15946A表示不填充
	 * @param framed 是否绘制边框
	 */
	protected void drawPanel(Graphics graphics, int x, int y, int w, int h, int color, boolean framed) {
		// Frame 8 of the UI set holds the border pieces: members 0 to 3 are the corners, 4 and 6
		// the top and bottom edges, and 5 and 7 the left and right edges.
		int cornerFrame = 8;
		if (color != 0x15946A) {
			graphics.setColor(color);
			graphics.fillRect(x, y, w, h);
		}
		if (!framed) {
			return;
		}
		int capOffset = 16;
		int step = 15;
		int edge = 18;
		// The inset is 18 - 9 = 9, so for a width of 100 top pieces are drawn at 9, 24, 39, 54, 69
		// and 84.
		byte inset = (byte)(edge - edge / 2);
		for (int px = inset; px < w - inset; px += step) {
			drawSpriteSet(graphics, uiSprites, px + x, y, cornerFrame, 4);
			drawSpriteSet(graphics, uiSprites, px + x, y + h + capOffset, cornerFrame, 6);
		}
		int vstep = 8;
		int sideOffset = 6;
		int vedge = 18;
		// This evaluates to 0, so side pieces start at the top edge and step 8 pixels down.
		byte vinset = (byte)((vedge) - vedge);
		for (int py = vinset; py < h - vinset; py += vstep) {
			drawSpriteSet(graphics, uiSprites, x, y + py, cornerFrame, 5);
			drawSpriteSet(graphics, uiSprites, w + x + sideOffset, y + py, cornerFrame, 7);
		}
		drawSpriteSet(graphics, uiSprites, x, y, cornerFrame, 0);
		drawSpriteSet(graphics, uiSprites, x + w, y, cornerFrame, 1);
		drawSpriteSet(graphics, uiSprites, x + w, y + h, cornerFrame, 2);
		drawSpriteSet(graphics, uiSprites, x, y + h, cornerFrame, 3);
		// Cycles frames 10 to 13 with the frame counter, animating an ornament at the top right of
		// the panel.
		byte spin = (byte)(frameCounter % 4 + 10);
		drawSpriteSet(graphics, uiSprites, x + w - vinset / 2, y - inset, spin, -1);
	}

	/**
	 * 根据按键移动光标
	 * 
	 * @param index 当前选择的索引
	 * @param max 项目总数
	 * @param key 按键码
	 * @param mode 标志位：1=响应左右键，2=响应上下键，4=到达两端时循环
	 * @return 移动后的索引
	 */
	static int moveCursor(int index, int max, int key, int mode) {
		// Keys -1 to -4 are up, down, left and right, the values keyPressed also gives keys 2, 8,
		// 4 and 6. For index 3 with max 4, key -2 and mode 7 give 0; with mode 2 the index stays
		// 3.
		if ((key == -2 && (mode & 2) != 0) || (key == -4 && (mode & 1) != 0)) {
			if (index + 1 < max) {
				index++;
			} else if ((mode & 4) != 0) {
				index = 0;
			}
		}
		if ((key == -1 && (mode & 2) != 0) || (key == -3 && (mode & 1) != 0)) {
			if (index > 0) {
				index--;
			} else if ((mode & 4) != 0) {
				index = max - 1;
			}
		}
		return index;
	}

	/**
	 * 运行菜单，阻塞直到玩家选择或取消
	 * 
	 * @param items 菜单项数组
	 * @param count 同时显示的菜单项数量
	 * @param x 菜单水平位置（0居中，负数靠左，正数靠右）
	 * @param y 菜单垂直位置（0居中，负数靠上，正数靠下）
	 * @param cancel 是否可以取消
	 * @return 选择的项目索引，-1表示取消
	 */
	int runMenu(String[] items, int count, int x, int y, boolean cancel) {
		// Blocks the game thread until a choice is made, while paint shows the menu because
		// menuItems is non-null for the duration.
		if (count > items.length) {
			count = items.length;
		}
		hasCancelOption = cancel;
		menuItems = items;
		selectedIndex = 0;
		menuPosition[0] = x;
		menuPosition[1] = y;
		optionCount = (byte)count;
		menuX = x;
		menuY = y;
		// 0x7f sets all seven low bits, asking world for a full redraw.
		world.dirtyFlags = 0x7f;
		resetInput();
		int running = 1;
		while (running != 0) {
			frameCounter++;
			// The hold value -1000 counts as a key, so it also reaches moveCursor and resetInput,
			// but moveCursor ignores it.
			int key = pollKey();
			if (key != 0) {
				// Mode 7 accepts both axes and wraps around the ends of the list.
				selectedIndex = moveCursor(selectedIndex, menuItems.length, key, 7);
				switch (key) {
					// -7 and -8 cancel only when cancel is allowed; -5 and -6 confirm the current
					// item.
					case -8:
					case -7:
						if (!hasCancelOption) {
							break;
						}
						running = 0;
						selectedIndex = -1;
						break;
					case -5:
					case -6:
						running = 0;
						break;
				}
				// Clearing input after each key makes every press move one step instead of
				// repeating while the key is held.
				resetInput();
			}
			if (running != 0) {
				flushScreen();
				sleep(50);
			}
		}
		resetInput();
		menuItems = null;
		world.dirtyFlags = 0x7f;
		// The main menu skips this repaint because the run loop redraws it on its next pass.
		if (state != stateMainMenu) {
			flushScreen();
		}
		return selectedIndex;
	}

	/**
	 * 绘制菜单的文本和背景，并在选中项两侧绘制箭头
	 * 
	 * @param graphics 图形上下文
	 * @param items 菜单项数组
	 * @param x 菜单水平位置参数（未使用，位置取自menuPosition）
	 * @param y 菜单垂直位置参数（未使用，位置取自menuPosition）
	 * @param count 同时显示的菜单项数量，0或负数表示全部
	 * @param frame 动画帧计数
	 */
	protected void drawMenu(Graphics graphics, String[] items, int x, int y, int count, int frame) {
		// The menu width is the widest item plus 16 pixels of room for the arrows.
		int[] widths = new int[items.length];
		int maxWidth = measureLines(items, widths) + 16;
		if (count <= 0) {
			count = items.length;
		}
		byte lineH = lineHeight;
		int blockHeight = lineH * count;
		int left;
		// A nonzero position places the menu at a fixed margin from the leading or trailing edge;
		// zero centres it and then moves it 70 pixels right.
		if (menuPosition[0] != 0) {
			left = menuPosition[0] < 0 ? menuMargins[0] : screenWidth - menuMargins[0] - maxWidth;
		} else {
			left = screenWidth - maxWidth >> 1;
			left += 70;
		}
		int top;
		if (menuPosition[1] != 0) {
			top = menuPosition[1] < 0 ? menuMargins[1] : screenHeight - menuMargins[1] - blockHeight;
			top -= 30;
		} else {
			top = (screenHeight - blockHeight >> 1) + lineHeight;
		}
		left -= 10;
		drawPanel(graphics, left - 10, top - 5, maxWidth + 20, blockHeight + 10, 0x465254, true);
		// The window ends at the selection; with 8 items, 4 visible and item 6 selected, items 3
		// to 6 are shown.
		int firstItem = selectedIndex - count + 1;
		if (firstItem < 0) {
			firstItem = 0;
		}
		int rowY = top + 1;
		int centerX = left + maxWidth / 2;
		for (int k = 0; k < count; k++) {
			int item = (k + firstItem) % items.length;
			// Item 2 is drawn red when not selected; every other unselected item is olive, and the
			// selected one is green.
			if (item == 2) {
				drawOutlinedText(items[item], centerX - widths[item] / 2, rowY, graphics, (item == selectedIndex) ? 0x229922 : 0xff2222, 0x15946A);
			}else{
				drawOutlinedText(items[item], centerX - widths[item] / 2, rowY, graphics, (item == selectedIndex) ? 0x229922 : 0x888822, 0x15946A);
			}
			if (item == selectedIndex) {
				// The gap cycles through 6, 7 and 8 pixels beyond half the item width, changing
				// every two frames, so the arrows pulse.
				int arrowGap = frame / 2 % 3 + 6 + widths[item] / 2;
				drawSpriteSet(graphics, uiSprites, centerX - arrowGap, rowY + lineH / 2, 2, 1);
				drawSpriteSet(graphics, uiSprites, centerX + arrowGap, rowY + lineH / 2, 2, 0);
			}
			rowY += lineH;
		}
	}

	/**
	 * 游戏主循环线程方法，负责游戏的整体流程控制和状态管理
	 * 
	 * 功能描述：
	 * - 加载启动资源、帮助文本，创建游戏世界对象
	 * - 维护游戏主循环，按状态处理输入和逻辑，每帧约50毫秒
	 */
	public void run() {
		// frameCounter 1 makes the loop below run once: it loads stage 1 and then waits 1.5 s.
		frameCounter = 1;

		// Reaching zero loads stage 1 and recounts its frames so that the menu can tell when it
		// may open.
		while (frameCounter > 0) {
			frameCounter--;
			if (frameCounter <= 0) {
				loadStage(1, loadQueue, true);
				itemCount = countItems(loadQueue);
				state = stateSplash;
			}
			sleep(1500);
			splashTimer = 36;
			flushScreen();
		}
		// The UI stage loads while the splash is still showing. paint skips the progress bar in
		// that state because world does not exist yet.
		loadStage(2, uiSprites, true);
		// A line is added to the help text before it is wrapped to the screen width less 16
		// pixels; the unwrapped text is then dropped.
		texts[3] += "\n示例互动工作室";
		helpLines = wrapText(texts[3], screenWidth - 16);
		texts[3] = null;
		// The level count passed to the world is the number of level records minus 2, or 0 when
		// there are none.
		world = new GameWorld(this, dataTables[5] == null ? 0 : dataTables[5].length - 2);
		flushScreen();
		try {
			long startTime = System.currentTimeMillis();
			while (!exitRequested) {
				if (paused) {
					sleep(50);
				} else {
					switch (state) {
						case stateLogo:
							updateCredits(pollKey());
							break;
						case 3:
							// Blocks in scrollList; the limit is the ranking row count minus the
							// rows that fit, so a short list yields zero or less and cannot
							// scroll.
							scrollList(rankCount - (screenHeight - 6) / lineHeight, previousState);
							break;
						case 5:
							updateCredits(pollKey());
							break;
						case 6:
						case stateExitPrompt:
						case stateExitConfirm:
						case stateMoreGames:
							handleMenuKey(pollKey());
							break;
						case stateMainMenu:
							// The menu opens only after as many loop passes as stage 1 has frames,
							// so its animation can play out first.
							if (frameCounter >= itemCount) {
								onMenuAction(runMenu(splitLines(texts[0]), 4, 0, 1, false));
							} else {
								flushScreen();
							}
							resetInput();
							break;
						case stateGame: {
							int key = pollKey();
							// While the back prompt shows, -7 dismisses it and -5 or -6 reset the
							// world and return to the main menu.
							if (backPromptShown) {
								switch (key) {
									case -7:
										backPromptShown = false;
										break;
									case -5:
									case -6:
										if (world.resetWorld(true)) {
											frameCounter = 0;
											loadStage(1, loadQueue, true);
											state = stateMainMenu;
										}
										backPromptShown = false;
										break;
								}
								flushScreen();
								resetInput();
								break;
							}
							// A true result ends the game: the menu stage is reloaded and the name
							// form asks for a name for the ranking.
							if (world.runFrame(key)) {
								frameCounter = 0;
								state = stateMainMenu;
								loadStage(1, loadQueue, true);
								showNameForm();
								break;
							}
							// Keys -6 and -9 open the in-game menu when canProceed is false; once
							// counter 2 reaches levelCount, the world is set to state 6 instead.
							if (key != 0 && !world.canProceed()) {
								switch (key) {
									case -6:
									case -9:
										if (world.counter(2, 0, false) >= world.levelCount) {
											world.setState(1, 6, false);
										} else {
											int choice = runMenu(splitLines(texts[1]), 4, 0, 0, true);
											// The in-game menu stops all sound before its choice
											// is handled.
											playSound(this, -1, 0, true);
											onCommandKey(choice);
										}
										resetInput();
										break;
								}
							}
							break;
						}
					}
				}
				// Keeps the loop near 50 ms per pass; if a pass took 30 ms, the thread sleeps the
				// remaining 20 ms.
				long now = System.currentTimeMillis();
				if (now - startTime < 50L) {
					Thread.sleep(50 - (now - startTime));
				}
				startTime = System.currentTimeMillis();
				frameCounter++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理设置、退出提示、退出确认和更多游戏界面的按键操作
	 * 
	 * 功能描述：
	 * - 确认键：在设置界面切换声音，在退出提示界面返回主菜单，
	 *   在退出确认界面退出游戏，在更多游戏界面打开商店链接并退出
	 * - 返回键：返回主菜单，或从退出提示进入退出确认
	 * 
	 * @param key 接收到的按键代码（实际按键取自pendingKey）
	 */
	private void handleMenuKey(int key) {
		// The decision uses pendingKey, not the argument, so calling pollKey here only advances
		// the hold and cooldown counters.
		if (pendingKey == -6 || pendingKey == -5) {
			switch (state) {
				case 6:
					// In the settings state confirm toggles sound; turning it on restarts music 2
					// after the main menu or music 0 after level select.
					soundOn = !soundOn;
					System.out.println("bSound = " + soundOn);
					if (!soundOn) {
						playSound(this, -1, 0, true);
					} else if (previousState == stateMainMenu) {
						playSound(this, 2, 0, true);
					} else if (previousState == stateLevelSelect) {
						playSound(this, 0, 0, true);
					}
					flushScreen();
					resetInput();
					break;
				// Confirming the exit prompt returns to the main menu; its back key moves on to
				// the exit confirmation instead.
				case stateExitPrompt:
					previousState = state;
					state = stateMainMenu;
					selectedIndex = 0;
					setScreen(this);
					flushScreen();
					resetInput();
					break;
				case stateExitConfirm:
					if (state == stateGame) {
						if (world.resetWorld(true)) {
							frameCounter = 0;
							loadStage(1, loadQueue, true);
							state = stateMainMenu;
						}
					} else {
						playSound(this, -1, 0, true);
						exitRequested = true;
						CatMID.quit();
					}
					resetInput();
					break;
				case stateMoreGames:
					// The link is handed to the platform before the application is ended.
					openStoreUrl();
					if (state == stateGame) {
						if (world.resetWorld(true)) {
							frameCounter = 0;
							loadStage(1, loadQueue, true);
							state = stateMainMenu;
						}
					} else {
						playSound(this, -1, 0, true);
						exitRequested = true;
						CatMID.quit();
					}
					resetInput();
					break;
			}
		} else if (pendingKey == -7) {
			// The back key leads to the main menu from settings, the exit confirmation and the
			// more-games page.
			switch (state) {
				case 6:
					previousState = state;
					state = stateMainMenu;
					selectedIndex = 0;
					setScreen(this);
					flushScreen();
					resetInput();
					break;
				case stateExitPrompt:
					previousState = state;
					state = stateExitConfirm;
					selectedIndex = 0;
					setScreen(this);
					flushScreen();
					resetInput();
					break;
				case stateExitConfirm:
					previousState = state;
					state = stateMainMenu;
					selectedIndex = 0;
					setScreen(this);
					flushScreen();
					resetInput();
					break;
				case stateMoreGames:
					previousState = state;
					state = stateMainMenu;
					selectedIndex = 0;
					setScreen(this);
					flushScreen();
					resetInput();
					break;
			}
		}
	}

	/**
	 * 列表滚动显示控制方法，用于排行榜和帮助信息的滚动浏览
	 * 
	 * 功能描述：
	 * - 重置选择索引到列表起始位置
	 * - 响应上下方向键进行列表滚动
	 * - 按下确认键或返回键时切换到指定状态并退出
	 * 
	 * @param count 可滚动的最大范围
	 * @param returnState 退出滚动后要切换到的游戏状态
	 */
	private void scrollList(int count, byte returnState) {
		// selectedIndex is the first visible row; paint reads it for the ranking and help screens
		// while this loop blocks the game thread.
		scrollLimit = (short)count;
		selectedIndex = 0;
		int running = 1;
		frameCounter = 0;
		flushScreen();
		while (running != 0) {
			int key = pollKey();
			if (key != 0) {
				// Mode 2 moves only with up and down and stops at the ends without wrapping.
				selectedIndex = moveCursor(selectedIndex, count, key, 2);
				switch (key) {
					// -5, -7 and -8 all leave the list and restore returnState.
					case -8:
					case -7:
					case -5:
						running = 0;
						state = returnState;
						resetInput();
						world.dirtyFlags = 0x7f;
						break;
				}
				flushScreen();
			}
			frameCounter++;
			sleep(50);
		}
	}

	/**
	 * 处理主菜单项的选择操作
	 * 
	 * 功能描述：
	 * - 0 继续游戏，1 新的游戏，2 更多游戏，3 排行榜，
	 *   4 帮助信息，5 关于游戏，6 游戏设置，7 退出游戏
	 * 
	 * @param action 菜单中选择的项目索引
	 */
	public void onMenuAction(int action) {
		// Main menu items are 0 continue, 1 new game, 2 more games, 3 ranking, 4 help, 5 credits,
		// 6 settings and 7 exit.
		switch (action) {
			case 0:
				if (state == stateGame) {
					world.onKeyEvent(action);
					break;
				}
				flushScreen();
				releaseQueue(loadQueue);
				// When no saved game can be loaded, the menu stage is reloaded and the player
				// picks a level; cancelling the level choice leaves the state unchanged.
				if (!world.loadGame(state == stateGame)) {
					loadStage(1, loadQueue, true);
					int level = selectLevel();
					if (level < 0) {
						break;
					}
					if (!world.enterLevel(level)) {
						loadStage(1, loadQueue, true);
						break;
					}
					state = stateGame;
				} else {
					playSound(this, -1, 0, true);
				}
				state = stateGame;
				break;
			case 1:
				if (state == stateGame) {
					world.restartLevel();
				} else {
					int level = selectLevel();
					if (level >= 0) {
						flushScreen();
						releaseQueue(loadQueue);
						if (world.enterLevel(level)) {
							state = stateGame;
						}
					}
				}
				break;
			
			// 更多游戏
			case 2:
				// Replaces the image loaded in the constructor with the one drawn on the
				// more-games page.
				moreGamesImage = loadImage("/spmore.png");
				previousState = state;
				state = stateMoreGames;
				selectedIndex = 0;
				setScreen(this);
				flushScreen();
				resetInput();
				break;
			
			case 3:
				submitScore(null, 0);
				break;
			case 4:
				byte returnState = state;
				state = 4;
				// The scroll limit leaves five spare rows beyond the lines that fit; 40 help lines
				// with 17 visible rows give 28.
				int i = helpLines.length + 5 - screenHeight / lineHeight;
				if (i < 0) {
					i = 0;
				}
				scrollList(i, returnState);
				break;
			case 5:
				previousState = state;
				state = 5;
				// Phase 0 makes the next update build the credit pages from scratch.
				creditsPhase = 0;
				break;
			case 6:
				previousState = state;
				state = 6;
				selectedIndex = 0;
				setScreen(this);
				flushScreen();
				resetInput();
				break;
			case 7:
				if (state == stateGame) {
					if (world.resetWorld(true)) {
						frameCounter = 0;
						loadStage(1, loadQueue, true);
						state = stateMainMenu;
					}
					break;
				}
				previousState = state;
				// Exit from the main menu goes straight to the confirmation screen; in a game it
				// only resets the world.
				state = stateExitConfirm;
				selectedIndex = 0;
				setScreen(this);
				flushScreen();
				resetInput();
				break;
		}
	}

	/**
	 * 重置帧计数器，加载主菜单资源并切换到主菜单状态
	 */
	public void startGame() {
		// A zero counter makes the main menu wait for stage 1's frame count before it opens.
		frameCounter = 0;
		loadStage(1, loadQueue, true);
		state = stateMainMenu;
	}

	/**
	 * 处理游戏内菜单的选择操作
	 * 
	 * 功能描述：
	 * - 0 返回游戏，1 重玩本关，2 排行榜，3 帮助信息，4 回主菜单（先显示确认提示）
	 * 
	 * @param command 游戏内菜单中选择的项目索引
	 */
	public void onCommandKey(int command) {
		// In-game menu items are 0 resume, 1 replay the level, 2 ranking, 3 help and 4 back to the
		// main menu; item 4 only raises the confirmation prompt, which run() then handles.
		switch (command) {
			case 0:
				if (state == stateGame) {
					world.onKeyEvent(command);
					break;
				}
				flushScreen();
				releaseQueue(loadQueue);
				if (!world.loadGame(state == stateGame)) {
					loadStage(1, loadQueue, true);
					int level = selectLevel();
					if (level < 0) {
						break;
					}
					if (!world.enterLevel(level)) {
						loadStage(1, loadQueue, true);
						break;
					}
					state = stateGame;
				} else {
					playSound(this, -1, 0, true);
				}
				state = stateGame;
				break;
			case 1:
				if (state == stateGame) {
					world.restartLevel();
				} else {
					int level = selectLevel();
					if (level >= 0) {
						flushScreen();
						releaseQueue(loadQueue);
						if (world.enterLevel(level)) {
							state = stateGame;
						}
					}
				}
				break;
			case 2:
				submitScore(null, 0);
				break;
			case 3:
				byte returnState = state;
				state = 4;
				int i = helpLines.length + 5 - screenHeight / lineHeight;
				if (i < 0) {
					i = 0;
				}
				scrollList(i, returnState);
				break;
			case 4:
				backPromptShown = true;
				break;
		}
	}

	/**
	 * 打开商店URL并销毁应用
	 */
	void openStoreUrl() {
		// A failure of either call is only printed, and the caller still continues.
		try {
			CatMID.instance.platformRequest("http://wap.store.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID");
			CatMID.instance.destroyApp(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 绘制软键图标，存在菜单项时绘制选择菜单
	 * 
	 * @param graphics 图形上下文对象
	 */
	private void drawMenuFrame(Graphics graphics) {
		// Without a menu, members 0 and 3 of UI frame 1 are drawn as soft key icons; with a menu,
		// members 1 and 2, the second only when cancel is allowed. softKeysLeft swaps the two
		// sides.
		if (menuItems == null) {
			drawSpriteSet(graphics, uiSprites, softKeysLeft ? 1 : screenWidth - 10, screenHeight - 1, 1, 0);
			drawSpriteSet(graphics, uiSprites, softKeysLeft ? screenWidth - 1 : 10, screenHeight - 1, 1, 3);
		} else {
			drawSpriteSet(graphics, uiSprites, softKeysLeft ? 1 : screenWidth - 10, screenHeight - 1, 1, 1);
			if (hasCancelOption) {
				drawSpriteSet(graphics, uiSprites, softKeysLeft ? screenWidth - 1 : 10, screenHeight - 1, 1, 2);
			}
			drawMenu(graphics, menuItems, menuX, menuY, optionCount, frameCounter);
		}
	}

	/**
	 * 执行屏幕擦除过渡效果
	 * 
	 * 功能描述：
	 * - 随机选择擦除方向
	 * - 步长为正时擦除条逐渐变窄直至消失，否则逐渐变宽
	 * - 通过延时控制动画速度
	 * 
	 * @param dir 每帧擦除条宽度的变化步长
	 */
	void wipeScreen(int dir) {
		// The direction index comes from world.randomBelow(4) and is read by paint.
		wipeDirection = (byte)world.randomBelow(4);
		// A positive step shrinks the bars: with step 3 they are 9, 6, 3 and 0 pixels thick, then
		// the overlay is switched off.
		if (dir > 0) {
			wipeSize = 9;
			while (wipeSize >= 0) {
				world.dirtyFlags = 0x7f;
				flushScreen();
				sleep(10);
				wipeSize -= dir;
			}
			wipeDirection = -1;
			world.dirtyFlags = 0x7f;
		} else {
			// A negative step grows the bars from 1 until they exceed 10; with step -3 the sizes
			// are 1, 4, 7 and 10, and the overlay stays on afterwards.
			wipeSize = 1;
			while (wipeSize <= 10) {
				flushScreen();
				sleep(10);
				wipeSize -= dir;
			}
		}
	}

	/**
	 * 选择游戏关卡
	 * 
	 * 功能描述：
	 * - 关卡数多于1时显示关卡选择界面
	 * - 处理方向键输入以选择关卡
	 * - 确认键进入选定关卡，取消键退出选择
	 * 
	 * @return 选择的关卡索引，-1表示取消选择
	 */
	private int selectLevel() {
		// The available level count is reset to the level records minus 2 on each call, so the
		// loaded value is replaced here.
		unlockedLevels = dataTables[5].length - 2;
		int chosen = 0;
		// With one level or fewer no screen is shown and level 0 is returned.
		if (unlockedLevels > 1) {
			byte returnState = state;
			state = stateLevelSelect;
			int running = 1;
			frameCounter = 0;
			flushScreen();
			while (running != 0) {
				int key = pollKey();
				resetInput();
				// selectedLevel is kept between calls, so the picker reopens on the last level
				// shown.
				selectedLevel = moveCursor(selectedLevel, unlockedLevels, key, 7);
				switch (key) {
					case -8:
					case -7:
						chosen = -1;
						running = 0;
						break;
					case -5:
					case -6:
						chosen = selectedLevel;
						running = 0;
						break;
				}
				flushScreen();
				sleep(100);
				// The counter cycles from 0 to 100 to animate the arrows beside the level box.
				if (frameCounter < 100) {
					frameCounter++;
				} else {
					frameCounter = 0;
				}
			}
			state = returnState;
		}
		return chosen;
	}

	/**
	 * 主绘制方法，处理游戏中所有界面的图形绘制
	 * 
	 * 功能描述：
	 * - 根据游戏状态绘制不同的界面
	 * - 处理暂停状态的显示
	 * - 绘制加载进度条
	 * - 执行屏幕擦除过渡效果
	 * 
	 * @param graphics 图形上下文对象
	 */
	protected void paint(Graphics graphics) {
		String text = "";
		graphics.setFont(font);
		// A paused canvas shows only a prompt; keyPressed clears the pause on the next key.
		if (paused) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xffffff);
			graphics.drawString("按任意键回到游戏", screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			switch (state) {
				case stateLogo:
				case stateIntro:
				case stateMainMenu:
					// The background is drawn only after a stage has been loaded into loadQueue.
					if (loadQueue.size() > 0) {
						graphics.setColor(0);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						graphics.drawImage(background, 0, 0, 0);
					}
					if (state == stateMainMenu) {
						drawMenuFrame(graphics);
						break;
					}
					if (state == stateLogo) {
						graphics.setColor(0);
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						graphics.drawImage(logoImages[0], screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
						// The three logo slots sit 34, 86 and 138 pixels into a 176-pixel band
						// centred on the screen.
						int x = screenWidth - 176 >> 1;
						if (introStep < 10) {
							graphics.drawImage(logoImages[4], x + 34, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
							graphics.drawImage(logoImages[5], x + 86, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
							graphics.drawImage(logoImages[6], x + 138, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
						} else if (introStep < 25) {
							// During steps 10 to 24 the three frames rotate among the slots,
							// moving on every two steps.
							if ((introStep >> 1) % 3 == 0) {
								graphics.drawImage(logoImages[3], x + 34, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
								graphics.drawImage(logoImages[2], x + 86, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
								graphics.drawImage(logoImages[1], x + 138, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
							} else if ((introStep >> 1) % 3 == 1) {
								graphics.drawImage(logoImages[1], x + 34, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
								graphics.drawImage(logoImages[3], x + 86, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
								graphics.drawImage(logoImages[2], x + 138, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
							} else if ((introStep >> 1) % 3 == 2) {
								graphics.drawImage(logoImages[2], x + 34, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
								graphics.drawImage(logoImages[1], x + 86, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
								graphics.drawImage(logoImages[3], x + 138, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
							}
						} else if (introStep < 27) {
							graphics.drawImage(logoImages[1], x + 34, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
							graphics.drawImage(logoImages[4], x + 86, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
							graphics.drawImage(logoImages[2], x + 138, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
						} else if (introStep < 29) {
							graphics.drawImage(logoImages[2], x + 34, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
							graphics.drawImage(logoImages[4], x + 86, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
							graphics.drawImage(logoImages[3], x + 138, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
						} else if (introStep < 31) {
							graphics.drawImage(logoImages[7], x + 34, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
							graphics.drawImage(logoImages[4], x + 86, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
							graphics.drawImage(logoImages[1], x + 138, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
						} else if (introStep < 33) {
							graphics.drawImage(logoImages[7], x + 34, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
							graphics.drawImage(logoImages[4], x + 86, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
							graphics.drawImage(logoImages[2], x + 138, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
						} else if (introStep >= 70) {
							graphics.setClip(0, 0, screenWidth, screenHeight);
							graphics.setColor(0);
							graphics.fillRect(0, 0, screenWidth, screenHeight);
							// The main menu starts from paint, once the logo has run 70 steps.
							state = stateMainMenu;
						} else {
							graphics.drawImage(logoImages[7], x + 34, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
							graphics.drawImage(logoImages[4], x + 86, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
							graphics.drawImage(logoImages[7], x + 138, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
						}
						introStep++;
					} else {
						text = getLine(texts[4], 1);
					}
					drawOutlinedText(text, 2, screenHeight - lineHeight, graphics, 0x305030, 0xe0e0e0);
					break;
				case 3: {
					int y = 14;
					int leftX = 10;
					int rightX = screenWidth / 2 + 2;
					int margin = 8;
					int band = 16;
					graphics.setColor(0x9cb8eb);
					graphics.fillRect(margin, band, screenWidth - margin * 2, lineHeight);
					drawPanel(graphics, margin, band, screenWidth - margin * 2, screenHeight - band * 2, 0xd4ff00, true);
					y++;
					drawOutlinedText(getText(5, 3), leftX, y, graphics, 0, 0xceebec);
					drawOutlinedText(getText(5, 4), rightX, y, graphics, 0, 0xceebec);
					int rowY = y + lineHeight;
					for (int row = selectedIndex; row < rankCount; row++) {
						drawOutlinedText(playerNames[row], leftX, rowY, graphics, (row % 2 == 1) ? 0xffffa0 : 0xffffff, 0x27bad5);
						drawOutlinedText("" + scores[row], rightX, rowY, graphics, (row % 2 == 1) ? 0xffffa0 : 0xffffff, 0x27bad5);
						rowY += lineHeight;
						if (rowY + lineHeight > screenHeight - 4) {
							break;
						}
					}
					drawSpriteSet(graphics, uiSprites, screenWidth - 1, screenHeight - 1, 1, 2);
					break;
				}
				case 4: {
					int margin = 8;
					int band = 16;
					// The help box starts at selectedIndex, which scrollList moves.
					drawTextBox(graphics, margin, band, screenWidth - margin * 2, screenHeight - band * 2, helpLines, selectedIndex);
					drawSpriteSet(graphics, uiSprites, softKeysLeft ? screenWidth - 4 : 10, screenHeight - 1, 1, 2);
					break;
				}
				case 5:
					drawCredits(graphics);
					break;
				case 6:
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
					graphics.setColor(0xffffff);
					graphics.drawString("声音", (screenWidth >> 1) - 14, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
					if (soundOn) {
						graphics.drawString("开", (screenWidth >> 1) + 14, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
					} else {
						graphics.drawString("关", (screenWidth >> 1) + 14, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
					}
					graphics.drawString("更改", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
					graphics.drawString("返回", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
					break;
				case stateSplash:
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.drawImage(splashImages[0], screenWidth >> 1, 8, Graphics.TOP | Graphics.HCENTER);
					graphics.drawImage(splashImages[1], screenWidth >> 1, 12 + splashImages[0].getHeight(), Graphics.TOP | Graphics.HCENTER);
					// The sound prompt images appear once splashTimer passes 35; run() sets it to
					// 36 after its 1.5-second wait, and keyPressed accepts keys only from then on.
					if (splashTimer > 35) {
						graphics.drawImage(splashImages[5], screenWidth >> 1, screenHeight - splashImages[2].getHeight() - 12, Graphics.BOTTOM | Graphics.HCENTER);
						graphics.drawImage(splashImages[4], screenWidth >> 1, screenHeight - splashImages[2].getHeight() - 4, Graphics.BOTTOM | Graphics.HCENTER);
						graphics.drawImage(splashImages[2], screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
						graphics.drawImage(splashImages[3], 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
						break;
					}
					splashTimer++;
					break;
				case stateGame:
					world.paint(graphics);
					if (!world.canProceed() || menuItems != null) {
						drawMenuFrame(graphics);
					}
					if (backPromptShown) {
						graphics.setColor(0);
						graphics.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
						graphics.setColor(0xffffff);
						graphics.drawString("是否回到主菜单？", screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
						graphics.drawString("是", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
						graphics.drawString("否", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
					}
					break;
				case stateLevelSelect: {
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.drawImage(background, 0, 0, 0);
					int x = screenWidth / 2;
					int y = screenHeight - 24;
					String[] values = new String[] {"" + (selectedLevel + 1)};
					String label = getText(5, 6);
					String shown = formatText(label, values);
					// The box is sized from the template, not the formatted text, so its width
					// stays the same for every level number.
					int boxW = font.stringWidth(label) + 10;
					int boxH = font.getHeight() + 2;
					drawPanel(graphics, x - boxW / 2 - 4, y - boxH / 2, boxW + 8, boxH, 0xd4ff00, true);
					graphics.setColor(0xcfcfcf);
					graphics.drawString(shown, x + 1, y - boxH / 2 + 2, Graphics.TOP | Graphics.HCENTER);
					graphics.setColor(0x103f3f);
					graphics.drawString(shown, x, y - boxH / 2 + 1, Graphics.TOP | Graphics.HCENTER);
					drawSpriteSet(graphics, uiSprites, 1, screenHeight - 1, 1, 1);
					drawSpriteSet(graphics, uiSprites, screenWidth - 1, screenHeight - 1, 1, 2);
					drawSpriteSet(graphics, uiSprites, x - boxW / 2 + 2 + frameCounter % 3, y, 2, 0);
					drawSpriteSet(graphics, uiSprites, x + boxW / 2 - 2 - frameCounter % 3, y, 2, 1);
					break;
				}
				case stateExitPrompt:
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
					graphics.setColor(0xffffff);
					graphics.drawString("是否退出游戏？", screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
					graphics.drawString("否", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
					graphics.drawString("是", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
					break;
				case stateExitConfirm:
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
					graphics.setColor(0xffffff);
					graphics.drawString("确认退出游戏？", screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
					graphics.drawString("确认", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
					graphics.drawString("返回", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
					break;
				case stateMoreGames:
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
					graphics.setColor(0xffffff);
					graphics.drawImage(moreGamesImage, screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("确认", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
					graphics.drawString("返回", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
					break;
			}
			// Skipped in the splash state, because world and the UI frames are not ready while the
			// UI stage loads behind it.
			if (loadProgress > 0 && showProgress && state != stateSplash) {
				// The values are the end cap width, a factor of 3 for the distance from the bottom
				// and the segment width.
				byte[] bar = new byte[] {17, 12, 5};
				int count;
				// Picks the largest segment count that fits and divides 100; a width of 240 gives
				// 34 at first and then steps down to 25.
				for (count = (screenWidth - bar[0] * 4) / bar[2]; 100 % count > 0; count--) {
				}
				int barWidth = bar[0] * 2 + bar[2] * count;
				int barX = (screenWidth - barWidth) / 2;
				int barY = screenHeight - bar[1] * 3;
				int frame = 9;
				int cx = barX + bar[0] / 2;
				world.canvas.drawSpriteSet(graphics, world.canvas.uiSprites, cx, barY, frame, 0);
				int segX = cx + (bar[0] + bar[2]) / 2;
				for (byte slot = 0; slot < count; slot++) {
					int segFrame = 3;
					// A segment is filled once progress reaches its share; with 25 segments and
					// progress 32, slots 0 to 7 are filled.
					if (loadProgress < (slot + 1) * 100 / count) {
						segFrame = 2;
					}
					world.canvas.drawSpriteSet(graphics, world.canvas.uiSprites, segX, barY, frame, segFrame);
					segX += bar[2];
				}
				int endX = segX + (bar[0] - bar[2]) / 2;
				world.canvas.drawSpriteSet(graphics, world.canvas.uiSprites, endX, barY, frame, 1);
			}
			if (wipeDirection >= 0) {
				int i = 1;
				int progress = 0;
				// Bars are drawn every 10 pixels across the screen, each wipeSize thick, so a size
				// of 10 covers the screen completely.
				while (i != 0) {
					int rectX;
					int rectY;
					short rectW;
					short rectH;
					switch (wipeDirection) {
						case 1:
						case 3:
							if (progress + 10 >= screenHeight) {
								i = 0;
							}
							rectY = (wipeDirection == 1) ? progress : screenHeight - progress - wipeSize;
							rectX = 0;
							rectW = screenWidth;
							rectH = wipeSize;
							break;
						default:
							if (progress + 10 >= screenWidth) {
								i = 0;
							}
							rectX = (wipeDirection == 0) ? progress : screenWidth - progress - wipeSize;
							rectY = 0;
							rectW = wipeSize;
							rectH = screenHeight;
							break;
					}
					graphics.setColor(0);
					graphics.fillRect(rectX, rectY, rectW, rectH);
					progress += 10;
				}
			}
		}
	}

	/**
	 * 重置输入状态，清除所有待处理的按键输入
	 */
	protected void resetInput() {
		// Clearing pendingKey makes the next pollKey return 0 until a new key is pressed.
		keyReleasedFlag = 0;
		pendingKey = 0;
		keyHoldTimer = 0;
		keyCooldown = 0;
	}

	/**
	 * 检查并处理作弊码输入
	 * 
	 * 功能描述：
	 * - 记录与作弊码匹配的按键序列，不匹配时重新开始
	 * - 序列输入完成后的下一次按键时执行作弊码：
	 *   第一组增加一条生命，第二组设置主角状态值
	 * 
	 * @param key 输入的按键码
	 */
	private void checkCheat(int key) {
		if (world == null || world.heroSprite == null) {
			return;
		}
		// Once three keys are stored, the next key of any value checks the stored sequence and
		// starts over.
		if (cheatIndex >= cheatInput.length) {
			for (byte code = 0; code < cheatCodes.length; code++) {
				for (byte pos = 0; pos < cheatInput.length; pos++) {
					if (cheatInput[pos] != cheatCodes[code][pos]) {
						break;
					}
					if (pos == cheatInput.length - 1) {
						switch (code) {
							case 0:
								// The first code adds one life, clamped between 0 and lives[2].
								world.heroSprite.lives[0]++;
								world.heroSprite.lives[0] = (byte)world.clamp(world.heroSprite.lives[0], 0, world.heroSprite.lives[2]);
								break;
							case 1:
								world.heroSprite.state[14] = 100;
								break;
						}
					}
				}
			}
			cheatIndex = 0;
			return;
		}
		// A key that matches position cheatIndex of either code is stored; any other key restarts
		// the sequence.
		cheatInput[cheatIndex] = 0;
		int matched = 0;
		for (byte code = 0; code < cheatCodes.length; code++) {
			if (cheatCodes[code][cheatIndex] != key) {
				continue;
			}
			cheatInput[cheatIndex] = key;
			System.out.println(code + " : " + cheatIndex + " : " + key);
			matched = 1;
		}
		if (matched == 0) {
			cheatIndex = 0;
			return;
		}
		cheatIndex++;
	}

	/**
	 * 轮询获取待处理的按键输入，处理按键的按住和释放状态
	 * 
	 * @return 待处理的按键码，按键延迟期间返回-1000，无按键时返回0
	 */
	protected int pollKey() {
		// A fresh press is returned once, followed by four polls of -1000, and after that the key
		// is returned on every poll while it is held. A key changed while another is held, or
		// during cooldown, is returned at once on every poll.
		int key = 0;
		if (keyCooldown > 0) {
			keyCooldown--;
		}
		if (keyHoldTimer > 0) {
			keyHoldTimer--;
			key = -1000;
		} else if (pendingKey != 0) {
			key = pendingKey;
			if (keyHoldTimer < 0) {
				keyHoldTimer = 4;
			}
		}
		// The release is handled only after the key was returned, so a press and release between
		// two polls is still seen once; a cooldown of five polls follows.
		if (keyReleasedFlag != 0) {
			keyReleasedFlag = 0;
			pendingKey = 0;
			keyHoldTimer = 0;
			keyCooldown = 5;
		}
		return key;
	}

	/**
	 * 按键释放事件处理方法，标记按键已释放并设置冷却时间
	 * 
	 * @param key 释放的按键码
	 */
	protected void keyReleased(int key) {
		// Only marks the release; pollKey clears the key on its next call.
		if (pendingKey != 0) {
			keyReleasedFlag = -1;
			if (keyCooldown <= 0) {
				keyCooldown = 5;
			}
		}
	}

	/**
	 * 按键按下事件处理方法，处理不同游戏状态下的按键响应
	 * 
	 * 功能描述：
	 * - 处理暂停状态下的任意键恢复游戏
	 * - 处理启动画面状态下的按键选择（开启/禁用声音）
	 * - 处理游戏过程中的按键映射和作弊码检测
	 * - 处理音效开关和方向控制反转
	 * 
	 * @param key 按下的按键码
	 */
	protected void keyPressed(int key) {
		if (paused) {
			paused = false;
			return;
		}
		// During the splash keys only choose sound: -7 turns it off, -5 or -6 turn it on and play
		// sound 11 once; both free the splash images and move to the logo state.
		if (state == stateSplash) {
			if (splashTimer > 35) {
				switch (key) {
					case -7:
						soundOn = false;
						state = stateLogo;
						for (int k = 0; k < splashImages.length; k++) {
							splashImages[k] = null;
						}
						splashTimer = 0;
						break;
					case -5:
					case -6:
						soundOn = true;
						state = stateLogo;
						playSound(this, 11, 1, true);
						for (int k = 0; k < splashImages.length; k++) {
							splashImages[k] = null;
						}
						splashTimer = 0;
						break;
				}
			}
			return;
		}
		if (keyMap != null) {
			for (int k = 0; k < keyMap.length; k += 2) {
				if (key == keyMap[k]) {
					key = keyMap[k + 1];
					break;
				}
			}
		}
		// The cheat check sees the key after keyMap but before the number keys become directions.
		checkCheat(key);
		// Number keys 2, 4, 5, 6 and 8 become up, left, confirm, right and down.
		switch (key) {
			case KEY_NUM2:
				key = -1;
				break;
			case KEY_NUM4:
				key = -3;
				break;
			case KEY_NUM5:
				key = -5;
				break;
			case KEY_NUM6:
				key = -4;
				break;
			case KEY_NUM8:
				key = -2;
				break;
		}
		// The pound key toggles sound in any state, and it is still stored as a pending key below.
		if (key == KEY_POUND) {
			soundOn = !soundOn;
			if (!soundOn) {
				playSound(this, -1, 0, true);
			} else if (state == stateMainMenu) {
				playSound(this, 2, 0, true);
			} else if (state == stateLevelSelect) {
				playSound(this, 0, 0, true);
			}
		} else if (world != null && world.heroSprite != null && world.heroSprite.hasBonus) {
			switch (key) {
				case -4:
					key = -3;
					break;
				case -3:
					key = -4;
					break;
				case -2:
					key = -1;
					break;
				case -1:
					key = -2;
					break;
			}
		}
		// In the logo state keys are accepted only while frameCounter is 1 or less.
		if (state != stateLogo || frameCounter <= 1) {
			// A repeat event for the key already pending changes nothing, so held keys are timed
			// by pollKey alone.
			if (pendingKey != key) {
				if (pendingKey != 0 || keyCooldown > 0) {
					keyHoldTimer = 0;
				} else {
					keyHoldTimer = -1;
				}
				pendingKey = key;
				keyReleasedFlag = 0;
			}
		}
	}

	/**
	 * 应用程序隐藏时停止所有声音并暂停游戏
	 */
	protected void hideNotify() {
		playSound(this, -1, 0, true);
		paused = true;
	}

	/**
	 * 应用程序显示时标记游戏世界需要完整重绘
	 */
	protected void showNotify() {
		if (world != null) {
			world.dirtyFlags = 0x7f;
		}
	}

	/**
	 * 指针按下事件处理方法，屏幕底部区域模拟左右软键
	 * 
	 * @param x 指针的X坐标，右半屏为右软键，左半屏为左软键
	 * @param y 指针的Y坐标，仅处理屏幕底部80像素内的点击
	 */
	public void pointerPressed(int x, int y) {
		// Touches in the bottom 80 pixels act as soft keys: the right half sends -7 and the left
		// half -6.
		if (y > screenHeight - 80) {
			if (x > screenWidth >> 1) {
				keyPressed(-7);
			} else {
				keyPressed(-6);
			}
		}
	}

	/**
	 * 指针释放事件处理方法，屏幕底部区域模拟左右软键
	 * 
	 * @param x 指针的X坐标，右半屏为右软键，左半屏为左软键
	 * @param y 指针的Y坐标，仅处理屏幕底部80像素内的释放
	 */
	public void pointerReleased(int x, int y) {
		if (y > screenHeight - 80) {
			if (x > screenWidth >> 1) {
				keyReleased(-7);
			} else {
				keyReleased(-6);
			}
		}
	}

	/**
	 * 显示名称输入表单，用于输入玩家名称并保存到排行榜
	 * 
	 * 功能描述：
	 * - 创建包含分数、文本输入框和命令按钮的表单
	 */
	private void showNameForm() {
		// Pausing keeps the run loop idle while the form is shown; the canvas returns with the
		// pause prompt, and the next key clears it.
		paused = true;
		// Text 7 supplies the form title, score label, name label, OK label and cancel label, one
		// per line.
		String[] labels = splitLines(getText(7, -1));
		Form form = new Form(labels[0]);
		score = world.getScore();
		form.append(new StringItem("", labels[1] + score));
		// Names are at most 4 characters.
		nameField = new TextField(labels[2], playerName, 4, TextField.ANY);
		form.append(nameField);
		form.setCommandListener(this);
		// Only okCommand submits.
		okCommand = new Command(labels[3], Command.STOP, 1);
		form.addCommand(okCommand);
		form.addCommand(new Command(labels[4], Command.CANCEL, 1));
		setScreen(form);
	}

	/**
	 * 处理名称输入表单的命令，确认时提交分数，之后返回游戏画面
	 * 
	 * @param command 触发的命令
	 * @param displayable 命令所在的界面
	 */
	public void commandAction(Command command, Displayable displayable) {
		// Any command returns to the canvas, but only OK saves the name and score.
		if (command == okCommand) {
			playerName = nameField.getString();
			okCommand = null;
			nameField = null;
			submitScore(playerName, score);
		}
		setScreen(this);
	}

	/**
	 * 设置当前显示屏幕
	 * 
	 * @param displayable 要显示的屏幕对象
	 */
	void setScreen(Displayable displayable) {
		Display.getDisplay(CatMID.instance).setCurrent(displayable);
	}

	/**
	 * 插入分数记录到排行榜，按分数从高到低排序
	 * 
	 * 功能描述：
	 * - 根据分数大小将新分数插入到正确的位置
	 * - 维护最多10条分数记录的排行榜
	 * 
	 * @param value 要插入的分数
	 * @param name 玩家名称
	 * @return 插入位置的索引，如果插入失败则返回-1
	 */
	private byte insertScore(int value, String name) {
		// An equal score is placed ahead of the existing one. With scores 50, 30 and 10, a new 30
		// takes slot 1 and the rest move down one place, and slot 9 falls off.
		byte slot = 0;
		while (slot < 10) {
			if (playerNames[slot].length() != 0) {
				if (value < scores[slot]) {
					slot++;
					continue;
				}
				for (int j = 9; j > slot; j--) {
					scores[j] = scores[j - 1];
					playerNames[j] = playerNames[j - 1];
				}
			}
			scores[slot] = value;
			playerNames[slot] = name;
			return slot;
		}
		// -1 means the score is below all ten filled slots.
		return -1;
	}

	/**
	 * 从记录存储加载游戏数据，包括玩家名称、关卡数、声音设置和排行榜
	 */
	void loadRecords() {
		try {
			RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
			// Record IDs start at 1; the first record with data is read and the loop stops.
			for (int i = 1; i < store.getNextRecordID(); i++) {
				if (store.getRecordSize(i) <= 0) {
					continue;
				}
				byte[] record = store.getRecord(i);
				if (record == null) {
					continue;
				}
				ByteArrayInputStream buffer = new ByteArrayInputStream(record, 0, record.length);
				DataInputStream stream = new DataInputStream(buffer);
				// A short record keeps the fields read before the error, and the remaining fields
				// keep their earlier values.
				try {
					playerName = stream.readUTF();
					unlockedLevels = stream.readInt();
					soundOn = stream.readBoolean();
					for (int k = 0; k < 10; k++) {
						playerNames[k] = stream.readUTF();
						scores[k] = stream.readInt();
					}
				} catch (Exception e) {
				}
				stream.close();
				break;
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * 将游戏数据保存到记录存储，包括玩家名称、关卡数、声音设置和排行榜
	 * 
	 * 功能描述：
	 * - 序列化游戏数据
	 * - 删除旧的记录存储并以新记录重建
	 */
	void saveRecords() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(buffer);
		try {
			try {
				// Fields are written in the same order that loadRecords reads them.
				stream.writeUTF(playerName);
				stream.writeInt(unlockedLevels);
				stream.writeBoolean(soundOn);
				for (int k = 0; k < 10; k++) {
					stream.writeUTF(playerNames[k]);
					stream.writeInt(scores[k]);
				}
				// Deleting the store first means the new store holds a single record, the one
				// loadRecords reads; when no store exists yet the delete fails, the error is
				// caught and writing continues.
				RecordStore.deleteRecordStore(recordStoreName);
			} catch (Exception e) {
			}
			stream.close();
			byte[] bytes = buffer.toByteArray();
			RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
			store.addRecord(bytes, 0, bytes.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * 提交分数到排行榜并显示排行榜界面
	 * 
	 * 功能描述：
	 * - 名称不为null时保存分数（空名称使用默认名称）
	 * - 统计有效记录数并切换到排行榜界面
	 * 
	 * @param name 玩家名称，null表示只显示排行榜
	 * @param value 玩家分数
	 */
	public void submitScore(String name, int value) {
		if (name != null) {
			if (name.length() == 0) {
				name = getText(5, 5);
			}
			insertScore(value, name);
			saveRecords();
		}
		rankCount = 0;
		// Counting stops at the first empty name, since filled entries always come first.
		while (rankCount < playerNames.length && playerNames[rankCount].length() > 0) {
			rankCount++;
		}
		previousState = state;
		state = 3;
		selectedIndex = 0;
		setScreen(this);
		flushScreen();
	}

	/**
	 * 更新制作人员名单滚动状态
	 * 
	 * 功能描述：
	 * - 阶段0：将名单文本按以'*'开头的行分页
	 * - 阶段1：准备当前页的文本行
	 * - 阶段2：向上滚动当前页，按任意键加速
	 * - 阶段3：释放名单并返回之前的状态；按返回键直接进入此阶段
	 * 
	 * @param key 当前按下的按键
	 */
	private void updateCredits(int key) {
		// -7 jumps straight to the cleanup phase.
		if (key == -7) {
			creditsPhase = 3;
		}
		switch (creditsPhase) {
			case 0:
				creditSource = splitLines(texts[2]);
				Vector lines = new Vector();
				byte count = 0;
				int marker = '*';
				// A line starting with '*' starts a new page. Lines "*A", "b", "*C", "d", "e" give
				// pages of 2 and 3 lines; without any '*' line, the whole text is one page. Every
				// line must be non-empty.
				for (short idx = 0; idx < creditSource.length; idx++) {
					char first = creditSource[idx].charAt(0);
					if (idx == creditSource.length - 1 || first == marker) {
						if (count > 0) {
							if (idx == creditSource.length - 1) {
								count++;
							}
							lines.addElement(String.valueOf(count));
							count = 1;
							continue;
						}
					}
					count++;
				}
				creditPages = new String[lines.size()][];
				short pos = 0;
				// The page sizes add up to the number of lines, so this loop finishes after one
				// pass over the pages.
				while (pos < creditSource.length) {
					for (byte pageIndex = 0; pageIndex < creditPages.length; pageIndex++) {
						creditPages[pageIndex] = new String[Integer.parseInt((String)lines.elementAt(pageIndex))];
						for (byte lineIndex = 0; lineIndex < creditPages[pageIndex].length; lineIndex++) {
							String line = creditSource[pos];
							if (creditSource[pos].charAt(0) == marker) {
								line = line.substring(1, line.length());
							}
							creditPages[pageIndex][lineIndex] = line;
							pos++;
						}
					}
				}
				creditPos[0] = (short)(screenWidth / 2);
				creditPage = 0;
				creditsPhase++;
				break;
			case 1:
				if (creditPage < creditPages.length) {
					// Each page starts just below the bottom of the screen.
					creditPos[1] = screenHeight;
					short widest = 0;
					creditLines = new String[creditPages[creditPage].length];
					short[] widths = new short[creditLines.length];
					for (byte k = 0; k < creditLines.length; k++) {
						creditLines[k] = creditPages[creditPage][k];
						widths[k] = (short)font.stringWidth(creditLines[k]);
						if (widest < widths[k]) {
							widest = widths[k];
						}
					}
					creditsPhase++;
					break;
				}
				creditsPhase = 3;
				break;
			case 2:
				// A page rises 2 pixels per update, or 4 while any key value is returned.
				byte step = 2;
				if (key != 0) {
					step *= 2;
				}
				int done = 0;
				creditPos[1] -= step;
				// A page ends when its last line passes the top; with height 320 and 5 lines of 18
				// pixels, that takes 206 updates at 2 pixels.
				if (creditPos[1] + creditLines.length * lineHeight < 0) {
					done = 1;
				}
				if (done != 0) {
					creditsPhase--;
					creditPage++;
					break;
				}
				break;
			case 3:
				// Releasing the lines and pages here makes phase 0 rebuild them on the next visit.
				creditLines = null;
				creditSource = null;
				creditPages = null;
				state = previousState;
				return;
		}
		flushScreen();
	}

	/**
	 * 绘制制作人员名单文本
	 * 
	 * 功能描述：
	 * - 黑色背景上居中绘制当前页的各行文本
	 * - 以'#'开头的行去掉'#'后绘制
	 * 
	 * @param graphics 图形对象
	 */
	private void drawCredits(Graphics graphics) {
		if (creditLines == null) {
			return;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		short centerX = creditPos[0];
		int y = creditPos[1];
		int color = 0xffffff;
		int shadow = 0;
		for (byte k = 0; k < creditLines.length; k++) {
			String line = creditLines[k];
			if (line.charAt(0) == '#') {
				// Because of drawShadowText's parameter order, white is passed as the outline
				// colour and black as the text colour.
				drawShadowText(graphics, line.substring(1, line.length()), color, shadow, centerX, y, Graphics.TOP | Graphics.HCENTER);
			} else {
				drawShadowText(graphics, line, color, shadow, centerX, y, Graphics.TOP | Graphics.HCENTER);
			}
			y += lineHeight;
		}
		drawSpriteSet(graphics, uiSprites, screenWidth - 1, screenHeight - 1, 1, 2);
	}

	/**
	 * 绘制带描边的文本，描边向四周各扩展一个像素
	 * 
	 * @param graphics 图形对象
	 * @param text 要绘制的文本，为null时不绘制
	 * @param shadowColor 描边颜色，0x15946A表示不绘制描边
	 * @param color 文本颜色
	 * @param x 文本X坐标
	 * @param y 文本Y坐标
	 * @param anchor 锚点
	 */
	public void drawShadowText(Graphics graphics, String text, int shadowColor, int color, int x, int y, int anchor) {
		// Draws the text at the eight neighbouring offsets first and then in the middle, giving a
		// one-pixel outline.
		if (text == null) {
			return;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (shadowColor != 0x15946A) {
			graphics.setColor(shadowColor);
			for (int dx = x - 1; dx <= x + 1; dx++) {
				for (int dy = y - 1; dy <= y + 1; dy++) {
					if (dx != x || dy != y) {
						graphics.drawString(text, dx, dy, anchor);
					}
				}
			}
		}
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}
}
