/*
 * Runs the main menu as a single scene driven by a byte state: tick reads keys and moves between
 * states, render paints the same state each frame. From the idle state 0 a confirmed entry either
 * starts play at once or plays a panel animation (state 20), then slides a banner (state 21)
 * before entering the chosen sub-state. Sub-states show save slots, scrolling credits or intro
 * text, volume, an exit prompt, or open a stored code as a URL. Title images live in static
 * TitleScreen fields, loaded by reset and released by activate when the game scene takes over.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen implements Scene
{
  /**
   * Current menu state; also the action code of the entry that opened it, since
   * setState(actions[selectedIndex]) is how sub-states start.
   */
  public byte state;
  /**
   * Index into actions, wrapped at both ends by the up and down keys in state 0.
   */
  private byte selectedIndex;
  public byte[] actions;
  
  
  /**
   * Shared instance created on first getInstance call.
   */
  private static MainMenuScreen instance;
  
  /**
   * Step counter for the banner slide; its square sets the slide distance.
   */
  private static int animStep = 1;
  /**
   * Save slot picked in state 1, cycled within 0..2.
   */
  private byte subSelection;
  /**
   * Text box size in pixels; it sets how many lines and characters fit.
   */
  private int boxWidth = 150;
  private int boxHeight = 180;
  /**
   * 0 continues into the chosen action after the panel animation, 1 returns to state 0.
   */
  private byte transitionMode;
  private int leftX;
  private int rightX;
  private int leftY;
  private int rightY;
  private boolean confirmFlag;
  private String pendingText;
  private String[] helpLines = { "操作说明", "方向键上(2):向上", "方向键左(4):向左", "方向键右(6):向右", "方向键下(8):向下", "中心键(5):", "确定、对话", "9键:重型战车", "7键:乘降", "3键：秒杀、合体", "0键:查看任务", "左软键:菜单", "右软键:增值服务" };
  
  private int textPos = 0;
  

  /**
   * First shown line; moveScroll keeps it between 0 and lineCount - visibleLines.
   */
  public int scrollPos;
  private int charWidth;
  private int lineHeight;
  public int visibleLines;
  private int charsPerLine;
  public int lineCount;
  private String[] lines;
  
  private String[] creditLines = { "<游戏名称>", "星际征途", "-自由之翼", "版本：1.00", 
    "<游戏开发商>", "星辰示例软件", "(示例)工作室", "<客服电话>", 
    "000-", "00000000-000", "<客服邮箱>", "support@mail.example", "策划：", 
    " 张三", " 赵六", "美术：", 
    " 钱七", " 孙八", " 周九", " 吴十", "程序：", 
    " 郑一", "测试：", " 冯二", " 陈甲", " 褚乙", " 卫丙", "监制：", 
    " 韩丁" };
  
  private MainMenuScreen() {}
  
  public static MainMenuScreen getInstance()
  {
    if (instance == null) {
      instance = new MainMenuScreen();
    }
    return instance;
  }
  
  /**
   * Frees the title images and clears the scene effect; called whenever control passes to the game
   * scene.
   */
  public final void activate()
  {
    TitleScreen.frames = null;
    TitleScreen.hero = null;
    GameScene.getInstance().setEffect((byte)-1);
  }
  
  /**
   * Fills the static title images and the menu sprite; render skips the back images while frames
   * is null.
   */
  public static void loadImages()
  {
    TitleScreen.frames = new Image[3];
    for (int i = 0; i < TitleScreen.frames.length; i++) {
      TitleScreen.frames[i] = ImageLoader.load("/u/back" + i);
    }
    TitleScreen.hero = MenuLoader.load("/u/menu");
    TitleScreen.hero.setSequence(0);
    TitleScreen.hero.frameDelay = 3;
    TitleScreen.hero.setPosition(120, 160);
  }
  
  public final void reset() {
    // Images are loaded lazily, only once until activate drops them.
    if (TitleScreen.frames == null) {
      loadImages();
    }
    Assets.getInstance().load("zhuangjia_llv");
    // The default entry is index 0 only when the third field of every one of the three save slots
    // is zero, otherwise index 1.
    if ((Assets.saveInfo[0][2] == 0) && (Assets.saveInfo[1][2] == 0) && (Assets.saveInfo[2][2] == 0)) {
      selectedIndex = 0;
    } else {
      selectedIndex = 1;
    }
    Assets.getInstance();Assets.init();
    setState(0);
  }
  
  public final void render(Graphics g)
  {
    // The sprite is painted before the back images so they lie over it.
    TitleScreen.getInstance(); TitleScreen.paintHero(g);
    
    if (TitleScreen.frames != null)
    {
      // (frameIndex >> 2) % 2 << 1 is 0 or 2, flipping every four frames, so the two copies drift
      // 2 pixels apart and back.
      ScreenDraw.drawTransformed(g, TitleScreen.frames[2], 0, 175 - ((GameCanvas.frameIndex >> 2) % 2 << 1), 257, 0);
      ScreenDraw.drawTransformed(g, TitleScreen.frames[2], 1, 45 + ((GameCanvas.frameIndex >> 2) % 2 << 1), 257, 0);
      // The label strip holds 17-pixel rows, one per action code; action 3 reads the row at y 51.
      ScreenDraw.drawRegion(g, TitleScreen.frames[1], 0, actions[selectedIndex] * 17, 80, 17, 0, 80, 264);
    }
    
    switch (state)
    {
    case 0: 
      break;
    case 20: 
      paintMenu(g);
      break;
    case 21: 
      paintMenu(g);
      paintBanner(g);
      
      break;
    case 1: 
      paintMenu(g);
      paintBanner(g);
      
      // The save-slot panel is forced into its state 2 on every frame before it draws.
      GameScreen.getInstance().state = 2;
      GameScreen.getInstance().drawSaveSlots(g, subSelection);
      break;
    case 2: 
      paintMenu(g);
      paintBanner(g);
      
      // Lines are anchored at their bottom, so the first baseline sits one font height below 70.
      drawLines(g, 16181768, 132, 70 + GameFont.fontHeight, 33);
      ScreenDraw.fillRect(g, 925484, 210, 74, 1, 170);
      // The marker moves down 160 pixels as scrollPos goes from 0 to lineCount - visibleLines;
      // with 10 hidden lines and scrollPos 5 it sits 80 pixels down.
      drawProgress(g, 206, 74, 160, lineCount - visibleLines, scrollPos, 1);
      break;
    case 3: 
      paintMenu(g);
      paintBanner(g);
      
      drawLines(g, 16181768, 132, 70 + GameFont.fontHeight, 33);
      ScreenDraw.fillRect(g, 925484, 210, 74, 1, 170);
      drawProgress(g, 206, 74, 160, lineCount - visibleLines, scrollPos, 1);
      break;
    case 4: 
      paintMenu(g);
      paintBanner(g);
      GameScreen.getInstance().state = 2;
      GameScreen.getInstance().drawMusicMenu(g);
      break;
    case 5: 
      ScreenDraw.fillRect(g, 0, 0, 0, 240, 320);
      ScreenDraw.drawString(g, "是否退出游戏", 120, 160, 33, 16777215);ScreenDraw.drawChoiceButtons(g, 6, 6);
    }
  }
  

  public final void tick()
  {
    switch (state)
    {
    case 0: 
      // Keeps animTick cycling through 0..31.
      TitleScreen.getInstance().animTick = (++TitleScreen.getInstance().animTick > 31 ? 0 : TitleScreen.getInstance().animTick);
      
      if (GameCanvas.consumeKey(2))
      {
        selectedIndex = (--selectedIndex < 0 ? (byte)(actions.length - 1) : selectedIndex);

      }
      else if (GameCanvas.consumeKey(1))
      {
        selectedIndex = (++selectedIndex > actions.length - 1 ? 0 : selectedIndex);

      }
      else if ((GameCanvas.consumeKey(16)) || (GameCanvas.consumeKey(128)))
      {

        // Action 0 skips the transition: it resets the squad, clears assets and switches straight
        // to the game scene.
        if (actions[selectedIndex] == 0)
        {
          Squad.getInstance().reset();
          Assets.getInstance().clear();
          GameScene.getInstance().setEffect((byte)-1);
          GameCanvas.getInstance().setScreen(GameScene.getInstance());
          activate();
          return;
        }
        
        subSelection = 0;switch (actions[selectedIndex])
        {
        // These actions play the opening panel animation first; others enter their state directly.
        case 1: case 2: case 3: case 4: 
          startTransition(0, 0);
          
          break;
        default: 
          setState(actions[selectedIndex]);
        }
      }
      

      break;
    
    case 1: 
      // Clearing the panel state before the closing transition leaves the save-slot view.
      if (GameCanvas.consumeKey(768)) {
        GameScreen.getInstance().state = 0;
        startTransition(1, 1);


      }
      else if (GameCanvas.consumeKey(8)) {
        subSelection = (--subSelection < 0 ? (byte)2 : subSelection);
      }
      else if (GameCanvas.consumeKey(4)) {
        subSelection = (++subSelection > 2 ? 0 : subSelection);
      }
      else if (((GameCanvas.consumeKey(16)) || (GameCanvas.consumeKey(128))) && 
        (Assets.saveInfo[subSelection][2] != 0))
      {
        String storeName = "";
        switch (subSelection)
        {
        case 0: 
          storeName = "zhuangjia_l1";
          break;
        case 1: 
          storeName = "zhuangjia_l2";
          break;
        case 2: 
          storeName = "zhuangjia_l3";
          break;
        }
        
        // The chosen slot is loaded before the game scene is shown and reset.
        Assets.getInstance().load(storeName);
        GameCanvas.getInstance().setScreen(GameScene.getInstance());
        GameScene.getInstance().setState(0);
        GameScene.getInstance().setEffect((byte)-1);
        activate();
        
      }
      
      break;
    case 2: 
      if (GameCanvas.consumeKey(768)) {
        startTransition(1, 1);
      }
      moveScroll();
      break;
    
    case 3: 
      if (GameCanvas.consumeKey(768)) {
        startTransition(1, 1);
      }
      moveScroll();
      break;
    
    case 4: 
      if (GameCanvas.consumeKey(768)) {
        startTransition(1, 1);
      }
      GameScreen.getInstance().adjustVolume();
      break;
    
    case 5: 
      // Music is stopped before exit is requested.
      if (GameCanvas.consumeKey(144)) {
        MusicPlayer.stopPlayer();
        GameCanvas.getInstance().requestExit();
        return;
      }
      if (GameCanvas.consumeKey(768)) {
        setState(0);
        return;
      }
      
      break;
    
    case 6: 
    case 12: 
      // The code is opened only when set and non-empty; either way the menu returns to state 0 on
      // the same tick.
      if ((SmsGame.secondCode != null) && 
        (!SmsGame.secondCode.equals(""))) {
        GameCanvas.getInstance().openUrl(SmsGame.secondCode);
        setState(0);
        
      } else {
        setState(0);
      }
      break;
    case 11: 
    case 13: 
      if ((SmsGame.firstCode != null) && 
        (!SmsGame.firstCode.equals(""))) {
        GameCanvas.getInstance().openUrl(SmsGame.firstCode);
        setState(0);

      }
      else
      {
        setState(0);
      }
      break;
    case 20: 
      GameScreen.getInstance().backPanel.nextFrame();
      // Waits for the panel's last frame before acting on transitionMode.
      if (GameScreen.getInstance().backPanel.isLastFrame()) {
        switch (transitionMode)
        {
        

        case 0: 
          GameScreen.getInstance().backPanel.setSequence(2);
          confirmFlag = false;
          // Only action 1 shows the left banner half.
          if (actions[selectedIndex] == 1) {
            confirmFlag = true;
          }
          animateBanner(-GameScreen.getInstance().yesNoImage.getWidth() / 2 - 10, 285, 250, 285);
          
          state = 21;
          
          break;
        
        case 1: 
          setState(0);
          GameScreen.getInstance().backPanel.setHidden(false);break;
        }
        
      }
      

      break;
    case 21: 
      // Each tick moves the banner until animateBanner switches to the chosen state.
      animateBanner(-GameScreen.getInstance().yesNoImage.getWidth() / 2 - 10, 285, 250, 285);
    }
    
  }
  
  /**
   * Scrolls by one line per key; it stops when the last line is visible or at the top, so
   * drawLines never runs past lines.
   */
  public final void moveScroll()
  {
    if (GameCanvas.consumeKey(4)) {
      if (visibleLines + scrollPos < lineCount) {
        scrollPos += 1;
      }
    } else if (GameCanvas.consumeKey(8)) {
      if (scrollPos == 0) {
        return;
      }
      scrollPos -= 1;
    }
  }
  
  public final void setState(int newState) {
    // State is stored before setup, so cases without setup only change what tick and render do.
    state = (byte)newState;
    switch (newState)
    {
    case 0: 
      break;
    case 4: 
      break;
    case 5: 
      break;
    case 6: 
      break;
    case 11: 
      break;
    case 12: 
      break;
    case 13: 
      break;
    case 7: 
      break;
    case 8: 
      break;
    case 9: 
      break;
    case 10: 
      break;
    
    case 1: 
      break;
    
    case 2: 
      int i = 0;
      
      textPos = 0;
      scrollPos = 0;
      
      lineHeight = GameFont.fontHeight;
      charWidth = GameFont.cjkCharWidth;
      // With a 12-pixel font, 180 / 12 gives 15 visible lines.
      visibleLines = (boxHeight / lineHeight);
      


      // Credits are copied into lines unwrapped, one entry per row.
      lineCount = creditLines.length;
      lines = new String[lineCount];
      for (int j = 0; j < lineCount; j++) {
        lines[j] = creditLines[j];
      }
      
      return;
    case 3: 
      pendingText = GameScene.getInstance().introText;
      
      
      textPos = 0;
      scrollPos = 0;
      
      lineHeight = GameFont.fontHeight;
      charWidth = GameFont.cjkCharWidth;
      visibleLines = (boxHeight / lineHeight);
      // Wrapping is by character count, not measured width; with 12-pixel glyphs each row holds
      // 150 / 12 = 12 characters.
      charsPerLine = (boxWidth / charWidth);
      int len;
      // Rounds the row count up: 30 characters give 30 / 12 + 1 = 3 rows of 12, 12 and 6.
      if ((len = pendingText.length()) % charsPerLine == 0) {
        i = len / charsPerLine;
      } else {
        i = len / charsPerLine + 1;
      }
      // wrapped intro text followed by the key help lines
      lines = new String[i + helpLines.length];
      
      // visibleLines shrinks to the wrapped text length, not to the full total including help
      // lines.
      if (i <= visibleLines) {
        visibleLines = i;
      }
      
      for (int idx = 0; idx < i - 1; idx++) {
        lines[idx] = pendingText.substring(textPos, textPos + charsPerLine);
        textPos += charsPerLine;
      }
      
      // The last row takes whatever is left, which may be a full row when the length divides
      // evenly.
      lines[(i - 1)] = pendingText.substring(textPos, pendingText.length());
      
      for (int idx = i; idx < lines.length; idx++) {
        lines[idx] = helpLines[(idx - i)];
      }
      
      lineCount = lines.length;
    }
  }
  







  /**
   * Sets state 20 directly, bypassing setState, and hides the panel while its sequence plays from
   * a fixed position.
   */
  private void startTransition(int sequence, int mode)
  {
    state = 20;
    transitionMode = ((byte)mode);
    GameScreen.getInstance().backPanel.setHidden(true);
    GameScreen.getInstance().backPanel.frameDelay = 2;
    GameScreen.getInstance().backPanel.setPosition(100, 160);
    GameScreen.getInstance().backPanel.setSequence(sequence);
  }
  
  private static void paintMenu(Graphics g)
  {
    GameScreen.getInstance().backPanel.paint(g);
  }
  


  /**
   * Each half is a 44 by 31 region of the same image; the left one is drawn only when confirmFlag
   * is set.
   */
  private void paintBanner(Graphics g)
  {
    if (confirmFlag) {
      ScreenDraw.drawRegion(g, GameScreen.getInstance().yesNoImage, 0, 0, 44, 31, 0, leftX, leftY);
    }
    ScreenDraw.drawRegion(g, GameScreen.getInstance().yesNoImage, 44, 0, 44, 31, 0, rightX, rightY);
  }
  
  // slides the banner halves apart; once half the image width is passed, switches to the chosen action
  private void animateBanner(int x0, int y0, int x1, int y1) {
    animStep += 1;
    // dx grows as 2 * step squared; from a reset of 0 the steps give 2, 8, 18, 32, 50, so a
    // 44-pixel half width is passed at 50.
    int dx = (short)(2 * animStep * animStep);
    int done = 0;
    if (confirmFlag) {
      leftX = (x0 + dx);
    }
    rightX = (x1 - dx);
    // Both halves share the end y, so only x animates.
    leftY = (rightY = y1);
    
    if (dx >= GameScreen.getInstance().yesNoImage.getWidth() / 2) {
      done = 1;
    }
    
    if (done > 0) {
      // animStep is cleared so the next slide starts small again.
      animStep = 0;
      setState(actions[selectedIndex]);
    }
  }
  
  public final void drawLines(Graphics g, int color, int slotX, int startY, int anchor) {
    g.setColor(color);
    int i = scrollPos;
    int loops = visibleLines + scrollPos;
    for (; i < loops; 
        i++)
    {
      // Drawn at x 132, centred on its bottom, whatever the arguments say; visibleLines +
      // scrollPos must not exceed lineCount.
      g.drawString(lines[i], 
        132, 
        startY + (i - scrollPos) * lineHeight, 
        Graphics.HCENTER | Graphics.BOTTOM);
    }
  }
  
  public static void drawProgress(Graphics g, int x, int y, int length, int count, int cur, int anchor)
  {
    int progress = 0;
    
    // Nothing is drawn when all lines fit (count below 1) or the position is negative.
    if (count < 1)
      return;
    if (cur < 0) {
      return;
    }
    
    switch (anchor)
    {
    case 0: 
      // Mode 0 scales by 2^15 before dividing and shifts back, giving the same integer offset as
      // mode 1.
      progress = (length << 15) * cur / count >> 15;
      ScreenDraw.drawTransformed(g, GameScreen.getInstance().gunImage, 0, x, y + progress, 0);
      
      break;
    case 1: 
      progress = length * cur / count;
      ScreenDraw.drawTransformed(g, GameScreen.getInstance().gunImage, 0, x, y + progress, 0);
    }
    
  }
}
