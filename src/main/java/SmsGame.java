/*
 * Runs an in-game purchase flow paid by text message: start takes a list of item ids and opens
 * either a selection menu or the confirm page for the first item. update advances a byte-coded
 * state machine from key presses each frame, and paint draws the page for the same state. Entering
 * state 1 picks a billing channel from the handset's SMS centre property and builds the fee
 * notice; state 5 sends one message per update and counts it toward the item's quota, granting the
 * item once the quota is met. loadConfig reads the channel id, fee and main menu actions from a
 * bundled resource. Counters, the item list and the selection are static, so they outlast any
 * single purchase.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsGame {
   /**
    * Per-item send counter indexed by item id 0..8. A positive value is how many messages of an
    * unfinished purchase went through, 0 means none is pending, and -100 marks a one-time item as
    * owned; state 0 checks for -100 on items 3, 4 and 6.
    */
   public static byte[] sendCounts = new byte[9];
   /**
    * Item ids used to rebuild the menu after a successful mode 0 purchase; null until initSequence
    * runs.
    */
   public static byte[] menuSequence;
   public byte[] stateOne = new byte[]{1};
   public byte[] stateZero = new byte[]{0};
   public byte[] stateFive = new byte[]{5};
   public byte[] stateEight = new byte[]{8};
   private String[] menuLabels;
   private String[] infoLines;
   /**
    * Only read when item 1 is finished or backed out of, to choose which game screen to restore.
    */
   private byte menuChoice;
   /**
    * When non-empty after loadConfig, each of these two codes adds its own action to the main menu
    * list.
    */
   public static String firstCode = "null";
   public static String secondCode = "null";
   /**
    * Multiplier on every quota entry: 1 on most channels, 2 on the operatorType 3 channel.
    */
   private static byte unitCount = 1;
   /**
    * Fee per message shown in the notice. loadConfig reads it, but the channel block in
    * setState(1) resets it to 2, or to 1 on the operatorType 3 channel.
    */
   private static int unitPrice = 2;
   /**
    * Messages needed per item id, with item 0 needing twice as many as the rest; sendCounts only
    * reaches ids 0..8.
    */
   private static int[] sendQuota = new int[]{2 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount};
   private static SmsGame instance;
   /**
    * Number purchase messages are sent to; keyword below is the message body.
    */
   private static String smsCenter;
   private static String keyword;
   private boolean sent;
   private static String resultText;
   private static String[] descLines;
   /**
    * resultText as a char array for wrapped drawing; while null, drawDescription skips the notice
    * block.
    */
   private static char[] displayChars;
   private static boolean firstRun = true;
   /**
    * Item ids on offer, indexed by selectedIndex; start sets it, and update and paint both read
    * it.
    */
   private static byte[] menuItems;
   /**
    * Channel chosen in setState(1), 1 to 4; it picks the keyword format, and only 2 draws the
    * noticeChars header.
    */
   private byte operatorType;
   private String providerName;
   private String serviceName;
   private String supportPhone;
   private char[] noticeChars;
   private static String channelId = "test";
   private static String productId = "test";
   private static boolean hasExtra = false;
   public byte state;
   private static byte selectedIndex;
   private byte itemCount;
   /**
    * 0 means the player is browsing the menu and returns to state 0 after cancelling or buying.
    * Any other value means a single purchase started from the game, and update restores a game
    * screen for the item afterwards.
    */
   private byte mode;

   static {
      "仅限本卡，本游戏上限20元，客服电话：010-00000000-000，是否确认发送".toCharArray();
   }

   /**
    * Must run before a mode 0 purchase succeeds, because state 3 restarts the menu from
    * menuSequence.
    */
   public static void initSequence() {
      menuSequence = new byte[]{1, 2, 3, 6, 4};
   }

   public final void setMenuChoice(int choice) {
      menuChoice = (byte)choice;
   }

   /**
    * Side effect: unitCount becomes 1 and unitPrice 2, so every channel that calls this bills 2
    * per message with quotas {2, 1, 1, ...}.
    */
   private static int[] buildQuota() {
      unitCount = 1;
      unitPrice = 2;
      return new int[]{2 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount};
   }

   /**
    * Private, so getInstance is the only way to get an instance. menuLabels is indexed by item id,
    * and id 7 has a blank label.
    */
   private SmsGame() {
      (new byte[1])[0] = 6;
      this.menuLabels = new String[]{"正版开通", "购买金钱", "购买道具", "折扣卡", "合体战舰", "光子炮", "重型战车", "", "全体复活"};
      this.infoLines = new String[]{"该服务已开启", "无需重复购买"};
   }

   /**
    * Creates the single instance on first call; later calls return it, so instance fields such as
    * state and providerName are shared by every caller.
    */
   public static SmsGame getInstance() {
      if (instance == null) {
         instance = new SmsGame();
      }

      return instance;
   }

   // Probes the messaging API by sending through a null connection.
   public static boolean isSmsSupported() {
      try {
         ((MessageConnection)null).send(null);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Sends the text to the number as an SMS and returns whether the send went through. State 5
    * treats a true result as a completed send.
    */
   private synchronized boolean confirmSend(String number, String text) {
      // Cleared first, so an exception anywhere before the send leaves false as the result.
      this.sent = false;
      MessageConnection connection = null;
      try {
         connection = (MessageConnection)Connector.open("sms://" + number);
         TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
         message.setPayloadText(text);
         connection.send(message);
         this.sent = true;
      } catch (Exception e) {
      } finally {
         try {
            // Close runs after success and failure alike, and its errors are swallowed, so a
            // completed send still returns true.
            if (connection != null) {
               connection.close();
            }
         } catch (Exception e) {
         }
      }
      return this.sent;
   }

   /**
    * With messages already sent for the item, the notice reports sent and remaining counts: quota
    * 4 with 1 sent reads 1 sent, 3 to go. Otherwise it shows the per-message fee, with a total
    * only when showTotal is set. An owned item at -100 takes the second path.
    */
   private void buildResultText() {
      int showTotal;
      StringBuffer buffer;
      if (sendCounts[menuItems[selectedIndex]] > 0) {
         buffer = new StringBuffer();
         buffer.append("你已成功发送 ").append(sendCounts[menuItems[selectedIndex]]).append(" 条，还需发送 ").append(sendQuota[menuItems[selectedIndex]] - sendCounts[menuItems[selectedIndex]]).append(" 条，").append("您将选择使用由").append(this.providerName).append("提供的").append(this.serviceName).append("，信息费").append(unitPrice).append("元/条(不含通信费)，继续点播开始享受服务，返回则不扣费。客服电话：").append(this.supportPhone);
         resultText = buffer.toString();
      } else {
         // showTotal is 1 for a fee of 1. For a fee of 2 it is 1 only when quota is at least
         // 2*unitCount, so with unitCount 1 item 0 (quota 2) shows a total of 4 and the others
         // show none. Any other fee leaves it 0.
         showTotal = 0;
         switch(unitPrice) {
         case 1:
            showTotal = 1;
            break;
         case 2:
            if (sendQuota[menuItems[selectedIndex]] * unitPrice / unitPrice >= unitCount * unitPrice) {
               showTotal = 1;
            }
         }

         if (showTotal == 0) {
            buffer = new StringBuffer();
            buffer.append("您将选择使用由").append(this.providerName).append("提供的").append(this.serviceName).append("，信息费").append(unitPrice).append("元/条，(不含通信费)，继续点播开始享受服务，返回则不扣费。客服电话：").append(this.supportPhone);
            resultText = buffer.toString();
         } else {
            buffer = new StringBuffer();
            buffer.append("资费").append(sendQuota[menuItems[selectedIndex]] * unitPrice).append("元，需发送").append(sendQuota[menuItems[selectedIndex]]).append("条扣费短信。请点击点播第1条。您将选择使用由").append(this.providerName).append("提供的").append(this.serviceName).append("，信息费").append(unitPrice).append("元/条，(不含通信费)，继续点播开始享受服务，返回则不扣费。客服电话：").append(this.supportPhone);
            resultText = buffer.toString();
         }
      }

   }

   /**
    * Reads /config.hy in this fixed order: UTF channelId, UTF productId, UTF firstCode, UTF
    * secondCode, int background colour, boolean title layer flag, byte fee, boolean extra flag,
    * then three UTF strings if that flag is set.
    */
   public static void loadConfig() {
      firstRun = true;
      smsCenter = "";
      keyword = "";
      // smsCenter and keyword are blanked before reading, so a failed read leaves them empty
      // rather than keeping older values.
      DataInputStream stream = new DataInputStream(Midlet.instance.getClass().getResourceAsStream("/config.hy"));

      // Any read or parse failure is swallowed and keeps the fields read before it. A non-numeric
      // channelId makes parseInt throw when both codes are set, before the menu actions are
      // assigned.
      try {
         channelId = stream.readUTF();
         productId = stream.readUTF();
         firstCode = stream.readUTF();
         secondCode = stream.readUTF();
         TitleScreen.bgColor = stream.readInt();
         // Both codes set gives actions 11 and 12 before 5, or 13 and 12 when channelId parses to
         // 97; one code alone adds only its own action.
         if (!firstCode.equals("") && !secondCode.equals("")) {
            if (Integer.parseInt(channelId) == 97) {
               MainMenuScreen.getInstance().actions = new byte[]{0, 1, 2, 3, 4, 13, 12, 5};
            } else {
               MainMenuScreen.getInstance().actions = new byte[]{0, 1, 2, 3, 4, 11, 12, 5};
            }
         } else if (!firstCode.equals("")) {
            MainMenuScreen.getInstance().actions = new byte[]{0, 1, 2, 3, 4, 11, 5};
         } else if (!secondCode.equals("")) {
            MainMenuScreen.getInstance().actions = new byte[]{0, 1, 2, 3, 4, 12, 5};
         } else {
            MainMenuScreen.getInstance().actions = new byte[]{0, 1, 2, 3, 4, 5};
         }

         if (stream.readBoolean()) {
            TitleScreen.useLayer1 = true;
            TitleScreen.getInstance().setState(0);
         } else {
            TitleScreen.useLayer1 = false;
            TitleScreen.getInstance().setState(1);
         }

         unitPrice = stream.readByte();
         hasExtra = stream.readBoolean();
         if (hasExtra) {
            smsCenter = stream.readUTF();
            keyword = stream.readUTF();
            // The third extra string is read only to move past it; its value is not kept.
            stream.readUTF().toCharArray();
         }

         stream.close();
      } catch (Exception e) {
      }

   }

   /**
    * Resets the selection to the first entry and keeps items as given. Mode 0 opens the list; any
    * other mode goes straight to the confirm page for items[0]. items needs at least one entry,
    * because the confirm page indexes it by selectedIndex.
    */
   public final void start(byte[] items, int startMode) {
      this.mode = (byte)startMode;
      selectedIndex = 0;
      menuItems = items;
      this.itemCount = (byte)menuItems.length;
      switch(startMode) {
      case 0:
         this.setState(0);
         break;
      case 1:
      default:
         this.setState(1);
      }

   }

   /**
    * Called once per frame. It returns false only from states 2 and 6 outside mode 0, which tells
    * the caller to close the purchase view.
    */
   public final boolean update() {
      boolean keepOpen = true;
      switch(this.state) {
      case 0:
         if (GameCanvas.consumeKey(8)) {
            // Selection wraps around: with 5 items, stepping back from 0 gives 4 and stepping
            // forward from 4 gives 0.
            selectedIndex = --selectedIndex < 0 ? (byte)(this.itemCount - 1) : selectedIndex;
         } else if (GameCanvas.consumeKey(4)) {
            selectedIndex = ++selectedIndex >= this.itemCount ? 0 : selectedIndex;
         } else if (GameCanvas.consumeKey(144)) {
            // Items 3, 4 and 6 open the already-owned page once their counter is -100. Items 1 and
            // 2 can always be bought again, and other ids ignore the key.
            switch(menuItems[selectedIndex]) {
            case 3:
               if (sendCounts[3] >= 0) {
                  this.setState(1);
               } else {
                  this.setState(2);
               }
               break;
            case 4:
               if (sendCounts[4] >= 0) {
                  this.setState(1);
               } else {
                  this.setState(2);
               }
               break;
            case 6:
               if (sendCounts[6] >= 0) {
                  this.setState(1);
               } else {
                  this.setState(2);
               }
               break;
            case 1:
            case 2:
               this.setState(1);
               break;
            case 5:
            case 7:
            case 8:
            }
         } else if (GameCanvas.consumeKey(256)) {
            // Leaving the menu hands updates and drawing to the game screen's slide in state 11.
            this.setState(11);
            GameScreen.getInstance().setSlideMode(1);
         }
         break;
      // Confirm page: key 128 starts the send, and key 256 backs out without sending and unpauses
      // the game.
      case 1:
         if (GameCanvas.consumeKey(128)) {
            this.setState(5);
         } else if (GameCanvas.consumeKey(256)) {
            GameScene.paused = false;
            if (this.mode == 0) {
               this.setState(0);
               MusicPlayer.setTrack(MusicPlayer.trackId);
            } else {
               // In mode 1, backing out restores a game state chosen per item. Item 0 shows the
               // dialog and suspends the script; item 1 follows menuChoice.
               switch(menuItems[selectedIndex]) {
               case 0:
                  GameScene.getInstance().setState(6);
                  MessageDialog.active = true;
                  ScriptRunner.getInstance().suspend();
                  break;
               case 1:
                  switch(menuChoice) {
                  case 1:
                     GameScene.getInstance().setState(5);
                     switch(GameScreen.getInstance().category) {
                     case 1:
                     case 2:
                        GameScreen.getInstance().setSubMode(1);
                        break;
                     case 3:
                        GameScreen.getInstance().setSubMode(0);
                     }
                     break;
                  case 2:
                     Hud.getInstance().setPhase((byte)2);
                     GameScene.getInstance().setState(3);
                     Hud.getInstance().setState(7);
                     break;
                  case 3:
                     // subIndex and menuIndex are saved around the two setState calls and written
                     // back afterwards, so anything those calls do to them is undone.
                     byte savedSub = GameScreen.subIndex;
                     byte savedMenu = GameScreen.menuIndex;
                     GameScene.getInstance().setState(2);
                     GameScreen.getInstance().setState(2);
                     GameScreen.subIndex = savedSub;
                     GameScreen.menuIndex = savedMenu;
                     GameScreen.getInstance().phase = 3;
                     break;
                  case 4:
                     GameScene.getInstance().setState(8);
                     PuzzleScreen.getInstance().setState(0);
                  }

                  MusicPlayer.setTrack(MusicPlayer.trackId);
                  break;
               case 2:
               case 3:
               case 4:
                  break;
               case 5:
                  Hud.getInstance().setPhase((byte)2);
                  GameScene.getInstance().setState(3);
                  break;
               case 6:
                  GameScene.getInstance().setState(1);
                  this.setState(0);
                  MusicPlayer.setTrack(MusicPlayer.trackId);
                  break;
               case 7:
               default:
                  break;
               case 8:
                  Hud.getInstance().reset();
               }

               // Clears exitRequested, which setState(5) raises, before control goes back to the
               // game.
               GameCanvas.exitRequested = false;
            }
         }
         break;
      // Already-owned page: key 400 returns to the menu in mode 0 and closes the view otherwise.
      case 2:
         if (GameCanvas.consumeKey(400)) {
            GameScene.paused = false;
            if (this.mode == 0) {
               this.setState(0);
               MusicPlayer.setTrack(MusicPlayer.trackId);
            } else {
               keepOpen = false;
            }
         }
         break;
      // Success page. In mode 0 the menu is rebuilt from menuSequence, and keyState is zeroed so
      // no press carries into the menu.
      case 3:
         if (GameCanvas.consumeKey(400)) {
            GameScene.paused = false;
            if (this.mode == 0) {
               this.start(menuSequence, 0);
               this.setState(0);
               GameCanvas.keyState = 0;
            } else {
               switch(menuItems[selectedIndex]) {
               case 0:
                  // After a successful item 0 purchase the script advances; backing out in state 1
                  // suspends it instead.
                  ScriptRunner.getInstance().advance();
                  break;
               case 1:
                  switch(menuChoice) {
                  case 1:
                     GameScene.getInstance().setState(5);
                     switch(GameScreen.getInstance().category) {
                     case 1:
                     case 2:
                        GameScreen.getInstance().setSubMode(1);
                        break;
                     case 3:
                        GameScreen.getInstance().setSubMode(0);
                     }
                     break;
                  case 2:
                     Hud.getInstance().setPhase((byte)2);
                     GameScene.getInstance().setState(3);
                     Hud.getInstance().setState(7);
                     break;
                  case 3:
                     byte savedSub = GameScreen.subIndex;
                     byte savedMenu = GameScreen.menuIndex;
                     GameScene.getInstance().setState(2);
                     GameScreen.getInstance().setState(2);
                     GameScreen.subIndex = savedSub;
                     GameScreen.menuIndex = savedMenu;
                     GameScreen.getInstance().phase = 3;
                     break;
                  case 4:
                     GameScene.getInstance().setState(8);
                     PuzzleScreen.getInstance().setState(0);
                  }
               // Item 1 falls through to this break after its menuChoice branch.
               case 2:
               case 3:
               case 4:
               default:
                  break;
               case 5:
                  Hud.getInstance().setPhase((byte)2);
                  GameScene.getInstance().setState(3);
                  Hud.getInstance().setState(9);
                  MusicPlayer.setTrack(MusicPlayer.trackId);
                  break;
               case 6:
                  GameScene.getInstance().setState(1);
                  this.setState(0);
                  break;
               case 7:
                  break;
               case 8:
                  GameScene.getInstance().setState(3);
                  Hud.getInstance().setPhase((byte)2);
                  Hud.getInstance().timer = 0;
               }
            }
         }
         break;
      // Send-failed page: key 128 retries through state 5 and key 256 gives up. In mode 1, item 0
      // then goes to the main menu and restarts track 0.
      case 4:
         if (GameCanvas.consumeKey(128)) {
            this.setState(5);
         } else if (GameCanvas.consumeKey(256)) {
            GameScene.paused = false;
            if (this.mode == 0) {
               this.setState(0);
               MusicPlayer.setTrack(MusicPlayer.trackId);
            } else {
               switch(menuItems[selectedIndex]) {
               case 0:
                  GameCanvas.getInstance().setScreen(MainMenuScreen.getInstance());
                  MusicPlayer.requestStop();
                  MusicPlayer.playTrack(0);
               case 2:
               case 3:
               case 4:
               case 7:
               default:
                  break;
               case 1:
                  switch(menuChoice) {
                  case 1:
                     GameScene.getInstance().setState(5);
                     switch(GameScreen.getInstance().category) {
                     case 1:
                     case 2:
                        GameScreen.getInstance().setSubMode(1);
                        break;
                     case 3:
                        GameScreen.getInstance().setSubMode(0);
                     }

                     MusicPlayer.setTrack(MusicPlayer.trackId);
                     break;
                  case 2:
                     Hud.getInstance().setPhase((byte)2);
                     GameScene.getInstance().setState(3);
                     Hud.getInstance().setState(7);
                     MusicPlayer.setTrack(MusicPlayer.trackId);
                     break;
                  case 3:
                     byte savedSub = GameScreen.subIndex;
                     byte savedMenu = GameScreen.menuIndex;
                     GameScene.getInstance().setState(2);
                     GameScreen.getInstance().setState(2);
                     GameScreen.subIndex = savedSub;
                     GameScreen.menuIndex = savedMenu;
                     GameScreen.getInstance().phase = 3;
                     break;
                  case 4:
                     GameScene.getInstance().setState(8);
                     PuzzleScreen.getInstance().setState(0);
                  }

                  MusicPlayer.setTrack(MusicPlayer.trackId);
                  break;
               case 5:
                  Hud.getInstance().setPhase((byte)2);
                  GameScene.getInstance().setState(3);
                  MusicPlayer.setTrack(MusicPlayer.trackId);
                  break;
               case 6:
                  GameScene.getInstance().setState(1);
                  this.setState(0);
                  MusicPlayer.setTrack(MusicPlayer.trackId);
                  break;
               case 8:
                  Hud.getInstance().reset();
               }

               GameCanvas.exitRequested = false;
            }
         }
         break;
      // One message per update call, and the call waits inside confirmSend until the send returns
      // or fails.
      case 5:
         if (this.confirmSend(smsCenter, keyword)) {
            // The counter only moves after a successful send, so failures never count toward the
            // quota.
            sendCounts[menuItems[selectedIndex]]++;
            if (sendCounts[menuItems[selectedIndex]] < sendQuota[menuItems[selectedIndex]]) {
               // state is set directly rather than through setState(1), so the channel is not
               // chosen again and only the progress text is rebuilt. On the operatorType 3
               // channel, item 1 needs 2 messages, so after the first the page reads 1 sent, 1 to
               // go.
               this.state = 1;
               this.buildResultText();
               if (resultText != null) {
                  displayChars = resultText.toCharArray();
               }
            } else {
               // Quota reached: grant the item, reset repeatable items 1, 2, 5 and 8 to 0 so they
               // can be bought again, and lock items 0, 3, 4 and 6 at -100.
               switch(menuItems[selectedIndex]) {
               case 0:
                  sendCounts[0] = -100;
                  break;
               case 1:
                  Squad.getInstance();
                  Squad.addCredits(12000);
                  sendCounts[1] = 0;
                  break;
               case 2:
                  Squad.getInstance().addItem(11, 5);
                  Squad.getInstance().addItem(17, 2);
                  sendCounts[2] = 0;
                  break;
               case 7:
               default:
                  break;
               case 3:
                  sendCounts[3] = -100;
                  break;
               case 4:
                  sendCounts[4] = -100;
                  break;
               case 5:
                  Hud.getInstance().stage = 3;
                  sendCounts[5] = 0;
                  break;
               case 6:
                  Squad.getInstance().setMode(0);
                  sendCounts[6] = -100;
                  break;
               case 8:
                  sendCounts[8] = 0;
                  Hud.getInstance().refresh();
               }

               this.setState(3);
            }

            // Runs after every successful send, whether or not the quota was reached.
            Assets.load();
            Assets.release();
         } else {
            // A failed send leaves the counter unchanged and shows the retry page.
            this.setState(4);
         }
         break;
      // Key 128 sends as on the confirm page. Key 256 goes to the confirm page in mode 0 and
      // closes the view otherwise.
      case 6:
         if (GameCanvas.consumeKey(128)) {
            this.setState(5);
         } else if (GameCanvas.consumeKey(256)) {
            if (this.mode == 0) {
               this.setState(1);
            } else {
               keepOpen = false;
            }
         }
         break;
      // States 10 and 11 pass each update to the game screen; 11 then falls into the default
      // return.
      case 10:
         GameScreen.getInstance().handleAction(1, 2);
         break;
      case 11:
         GameScreen.getInstance().updateSlide(1, 2);
      case 7:
      case 8:
      case 9:
      default:
         return keepOpen;
      }

      return keepOpen;
   }

   /**
    * Runs the entry work for newState and stores it only at the end, so code in the switch still
    * sees the previous state.
    */
   public final void setState(int newState) {
      switch(newState) {
      case 0:
         GameCanvas.exitRequested = false;
         break;
      case 1:
         displayChars = null;
         resultText = null;
         GameScene.paused = true;
         // firstRun is private and only ever set to true, by loadConfig, so this block runs on
         // each entry to state 1. It replaces any smsCenter and keyword that loadConfig read.
         if (firstRun) {
            // A null or empty property value falls through to the operatorType 1 channel at the
            // end.
            String smsc = System.getProperty("wireless.messaging.sms.smsc");
            String prefix;
            this.operatorType = 0;
            this.providerName = "";
            this.serviceName = "";
            this.supportPhone = "";
            // Pick the billing channel from the SMS centre number.
            if (!"".equals(smsc) && smsc != null) {
               // A number containing any prefix in this first list selects operatorType 2, whose
               // keyword is DN plus productId. The next list selects operatorType 3; otherwise a
               // 13010 match selects 4 and anything else 1.
               if (smsc.indexOf("1380093") < 0 && smsc.indexOf("1380094") < 0 && smsc.indexOf("1380087") < 0 && smsc.indexOf("1380088") < 0 && smsc.indexOf("1380069") < 0) {
                  if (smsc.indexOf("1380010") < 0 && smsc.indexOf("1380059") < 0 && smsc.indexOf("1380077") < 0 && smsc.indexOf("1380037") < 0 && smsc.indexOf("1380039") < 0 && smsc.indexOf("1380025") < 0 && smsc.indexOf("1380051") < 0 && smsc.indexOf("1380052") < 0 && smsc.indexOf("1380047") < 0 && smsc.indexOf("1380048") < 0 && smsc.indexOf("1380034") < 0 && smsc.indexOf("1380035") < 0 && smsc.indexOf("1380099") < 0 && smsc.indexOf("1380090") < 0 && smsc.indexOf("13800752") < 0 && smsc.indexOf("13800769") < 0 && smsc.indexOf("13800754") < 0 && smsc.indexOf("13800539") < 0 && smsc.indexOf("13800451") < 0 && smsc.indexOf("13800851") < 0) {
                     if (smsc.indexOf("13010") >= 0) {
                        smsCenter = "10600000004";
                        prefix = "ML#D ";
                        this.operatorType = 4;
                        sendQuota = buildQuota();
                        this.providerName = "示例丙方";
                        this.serviceName = "美丽情人业务";
                        this.noticeChars = "".toCharArray();
                        this.supportPhone = "4000000003";
                     } else {
                        smsCenter = "10600000001";
                        prefix = "M08 ";
                        this.operatorType = 1;
                        sendQuota = buildQuota();
                        this.providerName = "示例甲方";
                        this.serviceName = "开心乐园业务";
                        this.noticeChars = "".toCharArray();
                        this.supportPhone = "010-00000001";
                     }
                  } else {
                     smsCenter = "10600000003";
                     prefix = "8888 ";
                     this.operatorType = 3;
                     // This channel bills 1 per message but doubles every quota, so item 0 needs 4
                     // messages and each other item needs 2.
                     unitCount = 2;
                     unitPrice = 1;
                     sendQuota = new int[]{2 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount, 1 * unitCount};
                     this.providerName = "示例乙方";
                     this.serviceName = "游戏风云榜业务";
                     this.noticeChars = "".toCharArray();
                     this.supportPhone = "4000000002";
                  }
               } else {
                  smsCenter = "10600000002";
                  prefix = "DN" + productId;
                  this.operatorType = 2;
                  sendQuota = buildQuota();
                  this.providerName = "本公司";
                  this.serviceName = "手机游戏作品";
                  this.noticeChars = "《星际征途-自由之翼》游戏动漫电子书游戏攻略提醒您：".toCharArray();
                  this.supportPhone = "0000-00000004 ";
               }
            } else {
               smsCenter = "10600000001";
               prefix = "M08 ";
               this.operatorType = 1;
               sendQuota = buildQuota();
               this.providerName = "示例甲方";
               this.serviceName = "开心乐园业务";
               this.noticeChars = "".toCharArray();
               this.supportPhone = "010-00000001";
            }

            // The keyword is built from prefix and channelId. With the default channelId "test",
            // operatorType 1 sends "M08 test 01 40" and operatorType 3 sends "8888 test 40".
            switch(this.operatorType) {
            case 1:
               keyword = prefix + channelId + " 01 40";
               break;
            case 2:
               keyword = prefix;
               break;
            case 3:
               keyword = prefix + channelId + " 40";
               break;
            case 4:
               keyword = prefix + channelId + " 40";
            }
         }

         // Must follow the channel block, because the notice uses the providerName, serviceName,
         // supportPhone and price it set. loadDescription then fills descLines for
         // drawDescription.
         this.buildResultText();
         loadDescription(menuItems[selectedIndex]);
         if (resultText != null) {
            displayChars = resultText.toCharArray();
         }
         break;
      case 2:
         GameScene.paused = true;
         loadDescription(menuItems[selectedIndex]);
         break;
      case 3:
         // Success entry clears the exit request and any held keys and resumes the current music
         // track.
         GameCanvas.exitRequested = false;
         GameCanvas.keyState = 0;
         MusicPlayer.setTrack(MusicPlayer.trackId);
         break;
      case 4:
      default:
         break;
      case 5:
         // Entering the send state stops the music and raises exitRequested; the send itself
         // happens on the next update.
         this.sent = false;
         MusicPlayer.requestStop();
         GameCanvas.exitRequested = true;
         break;
      case 10:
         // Sets up the game screen's back panel for state 10, placed at (100, 160) with frame
         // delay 2.
         GameScreen.getInstance().setActionStep(0);
         GameScreen.getInstance().setActivePanel(1, 0);
         GameScreen.getInstance().backPanel.frameDelay = 2;
         GameScreen.getInstance().setPanelPosition(100, 160);
      }

      this.state = (byte)newState;
   }

   /**
    * Fills the full 240 by 320 area and frames it. Every page except the menu and states 10 and 11
    * starts by calling this.
    */
   private static void drawBackground(Graphics graphics) {
      ScreenDraw.fillRect(graphics, 925484, 0, 0, 240, 320);
      MessageDialog.getInstance().drawFrame(graphics, 0, 0, 240, 320);
   }

   /**
    * States 7, 8 and 9, and any unlisted state, draw nothing here.
    */
   public final void paint(Graphics graphics) {
      switch(this.state) {
      case 0:
         GameScreen.getInstance().backPanel.paint(graphics);
         GameScreen.getInstance().drawPage(graphics, 15);

         // Rows sit 35 pixels apart from y=80, so row i=2 has its box at y=150 and its label
         // bottom-centred at (136, 175). The selected row swaps to the highlight colours.
         for(byte i = 0; i < this.itemCount; ++i) {
            int textColor;
            int boxColor;
            if (i == selectedIndex) {
               textColor = 587499;
               boxColor = 7942712;
            } else {
               textColor = 16153864;
               boxColor = 925484;
            }

            ScreenDraw.fillRect(graphics, boxColor, 78, 80 + i * 35, 120, 25);
            MessageDialog.getInstance().drawFrame(graphics, 78, 80 + i * 35, 120, 25);
            // Labels are looked up by item id, so row order follows menuItems.
            ScreenDraw.drawString(graphics, menuLabels[menuItems[i]], 136, 105 + i * 35, 33, textColor);
         }
         return;
      case 1:
         drawDescription(graphics);
         return;
      case 2:
         drawBackground(graphics);

         for(byte i = 0; i < this.infoLines.length; ++i) {
            ScreenDraw.drawString(graphics, this.infoLines[i], 120, 160 - GameFont.halfFontHeight + i * 25, 65, 16776960);
         }

         ScreenDraw.drawString(graphics, "返回", 2, 314 - GameFont.fontHeight, 20, 65280);
         return;
      case 3:
         drawBackground(graphics);
         ScreenDraw.drawString(graphics, "购买成功!", 120, 152 - GameFont.halfFontHeight, 17, 16776960);
         ScreenDraw.drawString(graphics, "请注意存盘", 120, 177 - GameFont.halfFontHeight, 17, 16711680);
         ScreenDraw.drawString(graphics, "返回", 5, 314 - GameFont.fontHeight, 20, 65280);
         return;
      case 4:
         drawBackground(graphics);
         ScreenDraw.drawString(graphics, "发送失败", 120, 160 - GameFont.fontHeight, 33, 16776960);
         ScreenDraw.drawString(graphics, "是否重新发送？", 120, 160 + GameFont.halfFontHeight, 33, 16711680);
         ScreenDraw.drawChoiceButtons(graphics, 4, 4);
         return;
      case 5:
         drawBackground(graphics);
         ScreenDraw.drawString(graphics, "发送中...", 120, 152 - GameFont.halfFontHeight, 17, 16711680);
         return;
      case 6:
         drawDescription(graphics);
         return;
      case 10:
         GameScreen.getInstance().backPanel.paint(graphics);
         return;
      case 11:
         GameScreen.getInstance().backPanel.paint(graphics);
         GameScreen.getInstance().drawPage(graphics, 15);
         break;
      default:
         break;
      }

   }

   /**
    * Draws the confirm page. On operatorType 2 a header from noticeChars is laid out on a grid up
    * to 230 pixels wide, and the description and fee text move down by its height.
    */
   private void drawDescription(Graphics graphics) {
      drawBackground(graphics);
      if (displayChars != null) {
         int noticeHeight = 0;
         if (operatorType == 2) {
            graphics.setColor(16777215);
            // perLine is how many CJK cells fit in 230 pixels. A cell width of 12 gives 19, so a
            // 26-character notice fills row 0 and 7 cells of row 1.
            byte perLine = (byte)(230 / GameFont.cjkCharWidth);

            for(byte i = 0; i < noticeChars.length; ++i) {
               graphics.drawChar(noticeChars[i], 5 + GameFont.cjkCharWidth * (i % perLine), 5 + GameFont.fontHeight * (i / perLine), 20);
            }

            // Height counts whole divisions only: 26 characters with perLine 19 gives one
            // fontHeight, plus half a line and an 8-pixel gap.
            noticeHeight = GameFont.fontHeight * (noticeChars.length / perLine) + GameFont.halfFontHeight + 8;
         }

         for(int i = 0; i < descLines.length; ++i) {
            ScreenDraw.drawString(graphics, descLines[i], 120, 10 + GameFont.fontHeight + i * GameFont.fontHeight + noticeHeight, 33, 16711680);
         }

         // The fee text wraps within 235 pixels, starting just below the description lines.
         ScreenDraw.wrapText(graphics, 2, 20 + descLines.length * GameFont.fontHeight + noticeHeight, displayChars, 0, displayChars.length, 235, 16777215, 0);
      }

      // Soft keys are drawn even when there is no notice text.
      ScreenDraw.drawSoftKeys(graphics, 2, 2, 0);
   }

   /**
    * Sets descLines for an item id; id 7 or any unknown id keeps the previous lines.
    */
   private static void loadDescription(int item) {
      switch(item) {
      case 0:
         descLines = new String[]{"星际争霸，唯我独尊！", "开通正版游戏", "拯救我们的地球"};
         break;
      case 1:
         descLines = new String[]{"立刻获得12000金钱。"};
         break;
      case 2:
         descLines = new String[]{"可以获得5个炮弹箱，", "2个导弹箱。"};
         break;
      case 3:
         descLines = new String[]{"游戏中的所有商品", "价格7折优惠。"};
         break;
      case 4:
         descLines = new String[]{"战斗中3辆战车合为一体，", "使攻击、防御", "都变得更加强大。"};
         break;
      case 5:
         descLines = new String[]{"光子炮，", "可3次秒杀敌人。"};
         break;
      case 6:
         descLines = new String[]{"变身重型战车，", "遇敌可获取金钱！"};
         break;
      case 7:
      default:
         break;
      case 8:
         descLines = new String[]{"复活当前所有队员。"};
      }

   }
}
