/*
 * Interprets a chapter's event script, a table of byte records each led by an opcode, loaded with
 * its dialogue texts from bundled resources, plus static name and string tables. run is called
 * repeatedly. It executes records in order while stepping is set, then lets tick poll the record
 * that suspended execution until its wait condition is met, such as a countdown, an animation end
 * or a panel closing. advance, suspend and halt switch between stepping, waiting and stopped. The
 * public jump methods let other screens move pc to a matching labelled record and resume. Shared
 * state lives in registers, in the Assets variable array and in static fields of GameScene, Squad,
 * MessageDialog and Hud, which the opcodes read and write directly.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Single instance, obtained through getInstance; the constructor is private.
 */
public final class ScriptRunner {
   /**
    * Battle animation sprites created by spawnActors, one per unit id; tick opcode 3 waits on the
    * first one, and the array is replaced on every call.
    */
   public static AnimatedSprite[] actors;
   /**
    * Index of the current record in script. loadScript sets it to -1 so the first advance lands on
    * record 0; advance and every jump method change it.
    */
   public int pc;
   /**
    * Slot 0 holds the doubled frame count of the chosen sequence; slots 1 onward hold the world
    * sprite index matched to each spawned actor, in the same order as actors.
    */
   private int[] spriteIds;

   /**
    * Scene selector set by jumpOnChoice and matched against operand 1 of opcode 30 records in
    * waitForChoice.
    */
   private byte sceneMode;
   /**
    * True while a record waits for tick to finish it; set by suspend, cleared by advance and halt.
    */
   private boolean running = false;
   /**
    * Set by opcode 52 once a parallel block has saved its waiting records; cleared by run when
    * every saved countdown has reached zero.
    */
   private boolean inBlock = false;
   /**
    * Operand of the closing 52: 0 stops stepping until the block finishes, 1 keeps stepping while
    * the saved records tick alongside.
    */
   private byte blockMode = 0;
   /**
    * While true, run keeps executing records in a loop; advance sets it, suspend and halt clear
    * it.
    */
   private boolean stepping = true;
   /**
    * Set while run ticks saved block records, so their advance, suspend or halt calls change
    * neither pc nor the flags of the main script.
    */
   private boolean locked = false;
   /**
    * Holds the sprites, variables and spawn fields the opcodes act on.
    */
   private Assets world = Assets.getInstance();
   /**
    * Filled by loadStringTables; each group is a list of strings read with its own count.
    */
   public static String[][] stringGroups = null;
   /**
    * One register set per parallel-block record still counting down; a slot is free when element 0
    * is 0. Allocated as 20 by 10 on the first opcode 51 and dropped when the block ends.
    */
   private int[][] savedRegisters;
   /**
    * Opcode of each saved slot, written into the current record for a moment so that tick
    * dispatches the right case.
    */
   private byte[] savedTags;
   /**
    * One past the highest busy slot, bounding the slot loop in run.
    */
   private int savedCount;
   /**
    * Loaded by loadScript: one byte array per record, element 0 the opcode and the rest its signed
    * operands.
    */
   public byte[][] script;
   /**
    * Third section of the string resource, read after stringGroups.
    */
   public static String[] names;
   /**
    * Scratch values for the record currently waiting. Element 0 is the countdown for the timed
    * opcodes 10, 31, 32, 39 and 41; other elements hold sprite indexes, targets and per-tick
    * steps, laid out per opcode.
    */
   public int[] registers = new int[10];
   /**
    * Variable id last written by opcode 36 with reset 0; the trigger and choice searches compare
    * against it and its value in Assets.variables.
    */
   public static byte lastActor;
   /**
    * Dialogue and menu strings of the loaded chapter, indexed by operands of opcodes 2 and 71.
    */
   private String[] texts;
   /**
    * Speaker names for positive speaker ids; id n reads element n - 1.
    */
   public static String[] stringTable;
   static ScriptRunner instance;
   /**
    * Set by opcode 6; finishTurn then jumps to the opcode 7 record whose operand equals
    * returnPoint, and clears both.
    */
   public boolean hasReturnPoint;
   /**
    * Starts at 0 and rises by one for each kind-0 item consumed with opcode 98, choosing which
    * opcode 7 label finishTurn returns to; for example, two such records lead to the label with
    * operand 2.
    */
   public byte returnPoint;

   /**
    * Reads /s/n.hy as three sections: a string table, a list of string groups and a list of names.
    * Each count is one unsigned byte, so no section or group exceeds 255 entries, and strings use
    * the DataInputStream.readUTF format. A read error is swallowed, leaving the array being filled
    * partly null and later sections unchanged.
    */
   public static void loadStringTables() {
      try {
         DataInputStream in = new DataInputStream(ScriptRunner.class.getResourceAsStream("/s/n.hy"));

         stringTable = new String[in.readUnsignedByte()];

         int i;
         for(i = 0; i < stringTable.length; ++i) {
            stringTable[i] = in.readUTF();
         }

         stringGroups = new String[in.readUnsignedByte()][];

         for(short n = 0; n < stringGroups.length; ++n) {
            stringGroups[n] = new String[in.readUnsignedByte()];

            for(i = 0; i < stringGroups[n].length; ++i) {
               stringGroups[n][i] = in.readUTF();
            }
         }

         names = new String[in.readUnsignedByte()];

         for(i = 0; i < names.length; ++i) {
            names[i] = in.readUTF();
         }

         in.close();
         System.gc();
      } catch (IOException ex) {
      }

   }

   private ScriptRunner() {
   }

   /**
    * Creates the single instance on first call.
    */
   public static ScriptRunner getInstance() {
      if (instance == null) {
         instance = new ScriptRunner();
      }

      return instance;
   }

   /**
    * Drops the chapter data; loadChapter must run again before any instruction or jump method
    * reads script.
    */
   public final void releaseScript() {
      this.texts = null;
      this.script = null;
   }

   /**
    * Finishes the current record: clears the wait, lets run keep stepping, moves to the next
    * record and puts GameScene into state 6. Ignored while locked, so a block record finishing
    * during run's slot ticking leaves the main pc alone.
    */
   public final void advance() {
      if (!this.locked) {
         GameScene.getInstance().setState(6);
         this.running = false;
         this.stepping = true;
         ++this.pc;
      }
   }

   /**
    * Stops both stepping and polling, so nothing runs until a jump method moves pc and calls
    * advance. Ignored while locked.
    */
   private void halt() {
      if (!this.locked) {
         this.stepping = false;
         this.running = false;
      }
   }

   /**
    * Makes run stop stepping and lets tick poll this record on each call until it calls advance.
    * Ignored while locked.
    */
   public final void suspend() {
      if (!this.locked) {
         this.running = true;
         this.stepping = false;
      }
   }

   /**
    * Called each frame: executes records until one suspends or halts, ticks the records held by a
    * parallel block, then polls the current record once.
    */
   public final void run() {
      // Each executed record normally ends in advance (stepping stays true), suspend or halt
      // (stepping cleared), so the loop stops at the first waiting or stopping record.
      for(; this.stepping; this.executeInstruction()) {
         ;
      }

      if (this.inBlock) {
         // ticks every instruction saved by a parallel block until all of them have finished
         this.locked = true;
         // Stays true only if no slot still has a positive countdown.
         boolean allDone = true;
         boolean wasRunning = this.running;
         // The current opcode and the main registers are kept aside so they can be put back after
         // the slots borrow them.
         byte currentTag = this.script[this.pc][0];
         int[] saved = this.registers;

         for(int slot = 0; slot < this.savedCount; ++slot) {
            if (this.savedRegisters[slot][0] > 0) {
               // tick switches on the opcode at script[pc], so the slot's saved opcode is written
               // there for the length of its tick.
               this.script[this.pc][0] = this.savedTags[slot];
               // The slot array itself becomes registers, so the countdown decrement inside tick
               // stays in the slot.
               this.registers = this.savedRegisters[slot];
               // tick does nothing unless running is set.
               this.running = true;
               this.tick();
               allDone = false;
            }
         }

         this.script[this.pc][0] = currentTag;
         this.registers = saved;
         this.running = false;
         this.locked = false;
         // With every countdown at zero the block ends; mode 0 resumes stepping on the next run
         // call, since this frame's stepping loop has already finished.
         if (allDone) {
            this.savedRegisters = null;
            this.savedTags = null;
            this.inBlock = false;
            switch(this.blockMode) {
            case 0:
               this.stepping = true;
               break;
            default:
               break;
            }
         }

         // In mode 1 the main script kept stepping, so its waiting state from before the slot
         // ticks is restored.
         if (this.blockMode == 1) {
            this.running = wasRunning;
         }
      }

      // Polls the main record, which may be the record after the block.
      this.tick();
   }

   /**
    * Polls the waiting record each frame while running is set and calls advance once its condition
    * holds; a case reaching break waits another frame. Cases 10, 31, 32, 39 and 41 decrement
    * registers[0], which is also what frees their slot in a parallel block.
    */
   private void tick() {
      if (this.running) {
         switch(this.script[this.pc][0]) {
         // Waits until the unit panel is hidden, then clears any battle animation shown for the
         // speaker.
         case 2:
            if (!GameScene.showUnitPanel) {
               GameScene.showBattle = false;
               this.advance();
               return;
            }
            break;
         case 3:
            // Waits for the first actor created by spawnActors to reach its last frame.
            if (actors[0].isLastFrame()) {
               GameScene.showBattle = false;
               this.advance();
               return;
            }
            break;
         case 5:
         // Opcodes 5, 46 and 98 show a message and wait for the panel to close.
         case 46:
         case 98:
            if (!GameScene.showUnitPanel) {
               this.advance();
               return;
            }
            break;
         case 10:
            // Each step is the remaining distance divided by the remaining ticks, so truncation is
            // made up on the last tick, where the divisor is 1. Example: from x 100 to 165 over 3
            // ticks the steps are 21, 22 and 22.
            this.registers[6] = -(this.world.sprites[this.registers[1]].x - this.registers[2]) / this.registers[0];
            this.registers[7] = -(this.world.sprites[this.registers[1]].y - this.registers[3]) / this.registers[0];
            this.world.sprites[this.registers[1]].translate(this.registers[6], this.registers[7]);
            // registers[5] is the follow flag: 0 keeps the camera centred on the moving sprite.
            if (this.registers[5] == 0) {
               GameScene.getInstance();
               GameScene.centerCamera(this.world.sprites[this.registers[1]].x, this.world.sprites[this.registers[1]].y);
            }

            --this.registers[0];
            if (this.registers[0] > 0) {
               return;
            }

            // registers[4] holds the pose given by the starting opcode, or -1 to keep the current
            // one.
            if (this.registers[4] != -1) {
               this.world.sprites[this.registers[1]].faceForward(4);
            }

            this.advance();
            return;
         case 13:
            // Waits for the template animation prepared by setupSprite; zeroing registers[0] after
            // advance also frees this record's slot inside a parallel block, where advance itself
            // is ignored.
            if (Assets.template.isLastFrame()) {
               GameScene.showBattle = false;
               this.advance();
               this.registers[0] = 0;
               return;
            }
            break;
         case 30:
            // Waits for the screen effect started by waitForChoice to end, then puts GameScene in
            // state 0 and stops the script at record 0.
            if (!GameCanvas.getInstance().effectActive) {
               GameScene.getInstance().setState(0);
               this.pc = 0;
               this.halt();
               return;
            }
            break;
         case 31:
            // Pans by a fixed delta per tick for registers[0] ticks. Each axis is clamped to
            // between 0 and the map size less the 240 by 320 view; a map smaller than the view
            // pins that axis at 0.
            GameScene.cameraX += this.registers[1];
            GameScene.cameraY += this.registers[2];
            GameScene.cameraX = GameScene.cameraX < 0 ? 0 : GameScene.cameraX;
            GameScene.cameraX = GameScene.cameraX > TileMap.getInstance().pixelWidth - 240 ? (TileMap.getInstance().pixelWidth - 240 > 0 ? TileMap.getInstance().pixelWidth - 240 : 0) : GameScene.cameraX;
            GameScene.cameraY = GameScene.cameraY < 0 ? 0 : GameScene.cameraY;
            GameScene.cameraY = GameScene.cameraY > TileMap.getInstance().pixelHeight - 320 ? (TileMap.getInstance().pixelHeight - 320 > 0 ? TileMap.getInstance().pixelHeight - 320 : 0) : GameScene.cameraY;
            --this.registers[0];
            if (this.registers[0] > 0) {
               return;
            }

            this.advance();
            return;
         case 32:
            this.world.sprites[this.registers[1]].translate(this.registers[2], this.registers[3]);
            if (this.registers[5] == 0) {
               GameScene.getInstance();
               GameScene.centerCamera(this.world.sprites[this.registers[1]].x, this.world.sprites[this.registers[1]].y);
            }

            --this.registers[0];
            if (this.registers[0] > 0) {
               return;
            }

            if (this.registers[4] != -1) {
               this.world.sprites[this.registers[1]].faceForward(4);
            }

            this.advance();
            return;
         case 33:
            if (!GameCanvas.getInstance().effectActive) {
               GameCanvas.getInstance().effectActive = true;
               this.advance();
               return;
            }
            break;
         case 39:
            // Plain wait: advances when the countdown from opcode 39 reaches zero; a countdown of
            // 0 or less advances on the first tick.
            --this.registers[0];
            if (this.registers[0] <= 0) {
               this.advance();
               return;
            }
            break;
         case 41:
            // Glides toward the camera target in registers[1] and [2] the way tick 10 moves a
            // sprite, dividing the remaining offset by the remaining ticks, with registers[3] and
            // [4] as the step.
            this.registers[3] = (this.registers[1] - GameScene.cameraX) / this.registers[0];
            this.registers[4] = (this.registers[2] - GameScene.cameraY) / this.registers[0];
            GameScene.cameraX += this.registers[3];
            GameScene.cameraY += this.registers[4];
            GameScene.cameraX = GameScene.cameraX < 0 ? 0 : GameScene.cameraX;
            GameScene.cameraX = GameScene.cameraX > TileMap.getInstance().pixelWidth - 240 ? (TileMap.getInstance().pixelWidth - 240 > 0 ? TileMap.getInstance().pixelWidth - 240 : 0) : GameScene.cameraX;
            GameScene.cameraY = GameScene.cameraY < 0 ? 0 : GameScene.cameraY;
            GameScene.cameraY = GameScene.cameraY > TileMap.getInstance().pixelHeight - 320 ? (TileMap.getInstance().pixelHeight - 320 > 0 ? TileMap.getInstance().pixelHeight - 320 : 0) : GameScene.cameraY;
            --this.registers[0];
            if (this.registers[0] > 0) {
               return;
            }

            this.advance();
            return;
         case 62:
            // Charges each frame while the attack from opcode 62 is queued; once it clears, the
            // script advances and run is re-entered so the following records execute in the same
            // frame.
            if (GameScene.getInstance().attackQueued) {
               GameScene.getInstance().chargeAttack();
               return;
            } else {
               this.advance();
               this.run();
               return;
            }
         case 71:
            // Animates the speaker template while the menu of opcode 71 is open; the script leaves
            // this record only through onMenuJump.
            if (GameScene.showBattle) {
               Assets.template.nextFrame();
               return;
            }
            break;
         case 79:
            if (!GameScene.showUnitPanel) {
               // While the unit panel is hidden a save to the named slot is attempted on each
               // tick, with a message shown on success; once the panel is up, key mask 16 closes
               // it and advances.
               if (Assets.getInstance().save("zhuangjia_l1")) {
                  MessageDialog.getInstance().show(-7, "存档成功!".toCharArray());
               }
            } else if (GameCanvas.consumeKey(16)) {
               GameScene.showUnitPanel = false;
               this.advance();
            }
            break;
         case 92:
            // Type 0 never advances here: key mask 768 only skips the intro to phase 2 by marking
            // every character typed and moving the timer and sprite to their end positions. Any
            // other type closes the cutscene and advances on that key.
            switch(GameScene.cutsceneType) {
            case 0:
               if (GameCanvas.consumeKey(768) && GameScene.cutscenePhase < 2) {
                  GameScene.cutscenePhase = 2;
                  GameScene.getInstance().typedCount = (short)GameScene.getInstance().typedChars.length;
                  GameScene.getInstance().cutsceneTimer = (short)(GameScene.getInstance().cutsceneImage.getWidth() - 240);
                  GameScene.getInstance().cutsceneSprite.x = 120;
               }
               break;
            default:
               if (GameCanvas.consumeKey(768)) {
                  GameScene.getInstance().cutsceneTimer = 0;
                  GameScene.getInstance().showCutscene = false;
                  GameScene.getInstance().cutsceneImage = null;
                  GameScene.getInstance().subState = 0;
                  this.advance();
               }
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * Loads texts from /s/d<n>.hy, then the script from /s/e<n>.hy; chapter 3 reads d3.hy and
    * e3.hy. Loading the script also resets pc to -1.
    */
   public final void loadChapter(int chapter) {
      this.loadTexts("d" + chapter);
      this.loadScript("e" + chapter);
   }

   /**
    * Reads an int count followed by that many UTF strings; a read error is swallowed, leaving
    * texts partly filled.
    */
   private void loadTexts(String filename) {
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/s/" + filename + ".hy"));
         this.texts = new String[in.readInt()];

         for(int i = 0; i < this.texts.length; ++i) {
            this.texts[i] = in.readUTF();
         }

         in.close();
         System.gc();
      } catch (IOException ex) {
      }

   }

   /**
    * The record count is an int; each record starts with an unsigned length byte, so a record
    * holds at most 255 bytes, each read as a signed operand.
    */
   private void loadScript(String filename) {
      this.pc = -1;

      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/s/" + filename + ".hy"));
         this.script = new byte[in.readInt()][];

         for(int i = 0; i < this.script.length; ++i) {
            this.script[i] = new byte[in.readUnsignedByte()];

            for(int j = 0; j < this.script[i].length; ++j) {
               this.script[i][j] = in.readByte();
            }
         }

         in.close();
         System.gc();
      } catch (IOException ex) {
      }

   }

   /**
    * Jumps to the first opcode 35 record labelled target whose conditions all hold. Layout: [1]
    * label, [2] condition count, then pairs of variable id and required value from [3]. A record
    * with zero conditions always matches; no match leaves pc unchanged.
    */
   public final void gotoLabel(byte target) {
      for(int i = 0; i < this.script.length; ++i) {
         if (this.script[i][0] == 35 && this.script[i][1] == target) {
            boolean allMatch = true;

            for(int j = 0; j < this.script[i][2]; ++j) {
               if (Assets.variables[this.script[i][(j << 1) + 3]] != this.script[i][(j << 1) + 4]) {
                  allMatch = false;
                  break;
               }
            }

            if (allMatch) {
               // Formation or heavy-tank mode is left before jumping, the same as opcode 84 with
               // -1.
               if (Squad.heavyTank || Squad.formationMode) {
                  Squad.formationMode = false;
                  Squad.getInstance().finishMove();
               }

               // pc is set to the label record and advance moves past it, so execution resumes at
               // the record after the label.
               this.pc = i;
               this.advance();
               return;
            }
         }
      }

   }

   /**
    * Jumps past the first opcode 37 record labelled target whose condition holds. Records are
    * checked in script order, so the first match wins, including the catch-all forms below; no
    * match leaves pc unchanged.
    */
   public final void gotoTrigger(byte target) {
      for(int i = 0; i < this.script.length; ++i) {
         if (this.script[i][0] == 37 && this.script[i][1] == target) {
            // Range form, marked by -1 in [2]; [7] chooses between testing lastActor (0) and a
            // variable (1).
            if (this.script[i][2] == -1) {
               switch(this.script[i][7]) {
               case 0:
                  // Mode 0 matches when lastActor is [3] with a value above [4], or lastActor is
                  // [5] with a value below [6], neither value being -1, or when lastActor lies
                  // strictly between [3] and [5].
                  if (lastActor == this.script[i][3] && Assets.variables[lastActor] > this.script[i][4] && Assets.variables[lastActor] != -1) {
                     this.pc = i;
                     this.advance();
                     return;
                  }

                  if (lastActor == this.script[i][5] && Assets.variables[lastActor] < this.script[i][6] && Assets.variables[lastActor] != -1) {
                     this.pc = i;
                     this.advance();
                     return;
                  }

                  if (lastActor > this.script[i][3] && lastActor < this.script[i][5]) {
                     this.pc = i;
                     this.advance();
                     return;
                  }
                  break;
               case 1:
                  byte varId = this.script[i][3];
                  // Mode 1 matches when variable [3] lies strictly between [4] and [6]; bounds 2
                  // and 5 accept only 3 and 4.
                  if (Assets.variables[varId] > this.script[i][4] && Assets.variables[varId] < this.script[i][6]) {
                     this.pc = i;
                     this.advance();
                     return;
                  }
               }
            } else {
               // Equality form: [2] id, [3] value, [4] mode.
               switch(this.script[i][4]) {
               case 0:
                  if (lastActor == this.script[i][2] && Assets.variables[lastActor] == this.script[i][3]) {
                     this.pc = i;
                     this.advance();
                     return;
                  }

                  // A record with id 0 and value 0 matches unconditionally, serving as the default
                  // for its label.
                  if (this.script[i][2] == 0 && this.script[i][3] == 0) {
                     this.pc = i;
                     this.advance();
                     return;
                  }
                  break;
               case 1:
                  // Mode 1 compares variable [2] with [3] regardless of lastActor.
                  byte varId = this.script[i][2];
                  if (Assets.variables[varId] == this.script[i][3]) {
                     this.pc = i;
                     this.advance();
                     return;
                  }

                  if (this.script[i][2] == 0 && this.script[i][3] == 0) {
                     this.pc = i;
                     this.advance();
                     return;
                  }
               }
            }
         }
      }

   }

   /**
    * Executes the record at pc. Each case reads its operands from script[pc] and usually ends with
    * advance (done at once), suspend (tick finishes it later) or halt. Two-byte operands are
    * joined by ImageLoader.unpack.
    */
   private void executeInstruction() {
      switch(this.script[this.pc][0]) {
      case 1: {
         // Centres the camera on a map point: offsets 120 and 160 put it mid-view before each axis
         // is clamped. Unlike tick's clamp, a map narrower than the view keeps the offset left by
         // the clamp at 0.
         int tx = ImageLoader.unpack(this.script[this.pc][1], this.script[this.pc][2]);
         int ty = ImageLoader.unpack(this.script[this.pc][3], this.script[this.pc][4]);
         GameScene.cameraX = tx - 120;
         GameScene.cameraY = ty - 160;
         GameScene.cameraX = GameScene.cameraX < 0 ? 0 : GameScene.cameraX;
         GameScene.cameraX = GameScene.cameraX > TileMap.getInstance().pixelWidth - 240 && TileMap.getInstance().pixelWidth - 240 >= 0 ? TileMap.getInstance().pixelWidth - 240 : GameScene.cameraX;
         GameScene.cameraY = GameScene.cameraY < 0 ? 0 : GameScene.cameraY;
         GameScene.cameraY = GameScene.cameraY > TileMap.getInstance().pixelHeight - 320 && TileMap.getInstance().pixelHeight - 320 >= 0 ? TileMap.getInstance().pixelHeight - 320 : GameScene.cameraY;
         this.advance();
         return;
      }
      case 2: {
         byte speakerId = this.script[this.pc][1];
         // & 255 reads the text index as unsigned, reaching entries 0 to 255.
         String message = this.texts[this.script[this.pc][2] & 255];
         byte showSpeaker = this.script[this.pc][3];
         byte showKind = this.script[this.pc][4];
         byte showMode = this.script[this.pc][5];
         // Negative speaker ids get a portrait loaded by id, unless showSpeaker is -1.
         if (showSpeaker != -1 && speakerId < 0) {
            MessageDialog.portrait = ImageLoader.load("/u/" + speakerId);
         }

         MessageDialog.showKind = showKind;
         MessageDialog.showMode = showMode;
         MessageDialog.targetIndex = this.findSpriteIndex(speakerId);
         // Speaker 11 always uses the off-screen layout; other speakers target the matched sprite.
         if (speakerId == 11) {
            MessageDialog.offscreen = true;
         } else {
            MessageDialog.updateTarget();
         }

         // In sub-state 0, showMode 1 plays showKind's sequence over the speaker and mode 2 also
         // shows the battle view, which tick 2 clears. Any other sub-state forces the off-screen
         // layout.
         if (GameScene.getInstance().subState == 0) {
            if (showKind != -1) {
               switch(showMode) {
               case 1:
                  this.setupSprite(speakerId, showKind);
                  break;
               case 2:
                  this.setupSprite(speakerId, showKind);
                  GameScene.showBattle = true;
                  break;
               default:
                  break;
               }
            }
         } else {
            MessageDialog.showKind = -1;
            MessageDialog.offscreen = true;
            if (speakerId < 0) {
               MessageDialog.portrait = ImageLoader.load("/u/" + speakerId);
            }
         }

         String padding = " ";
         String text;
         // Ids -4 to -1 are named from squad unit labels and positive ids from stringTable; ids -5
         // and below show no name and force the off-screen layout.
         if (speakerId > -5) {
            String speakerName;
            if (speakerId < 0) {
               // Example: id -2 reads unitLabels[0], id -4 reads unitLabels[2].
               speakerName = Squad.unitLabels[-(speakerId + 2)];
            } else {
               speakerName = stringTable[speakerId - 1];
            }

            if (!MessageDialog.offscreen) {
               String[] slots;
               if (showKind != -1) {
                  // A shown sprite widens the indent by two slots. Example: a three-letter name
                  // with showKind set makes 5 slots, so padding grows from one space to six.
                  slots = new String[speakerName.length() + 2];
               } else {
                  slots = new String[speakerName.length()];
               }

               // indent the message so it starts after the speaker's name
               for(int ctr = 0; ctr < slots.length; ++ctr) {
                  padding = padding + " ";
               }

               text = padding + message;
            } else {
               text = message;
            }
         } else {
            MessageDialog.offscreen = true;
            text = message;
         }

         MessageDialog.getInstance().show(speakerId, text.toCharArray());
         if (speakerId != 11 && GameScene.getInstance().subState == 0) {
            MessageDialog.computeBoxPosition();
         }

         // Suspends; tick 2 advances once the panel is hidden.
         this.suspend();
         return;
      }
      case 3: {
         // Layout: [1] sequence, [2] unit count, unit ids from [3].
         byte id = this.script[this.pc][1];
         byte[] unitIds = new byte[this.script[this.pc][2]];

         for(int i = 0; i < unitIds.length; ++i) {
            unitIds[i] = this.script[this.pc][i + 3];
         }

         this.spawnActors(unitIds, id);
         return;
      }
      case 4:
         this.finishTurn();
         return;
      case 5: {
         // Kind 0 grants items and kind 1 equipment, each with a message; kind 2 sets a slot state
         // and applies bonus values when the active count is exactly 3, 10 or 20. Every kind
         // suspends until tick 5 sees the panel closed.
         byte kind = this.script[this.pc][1];
         byte amount = this.script[this.pc][2];
         byte value = this.script[this.pc][3];
         switch(kind) {
         case 0:
            MessageDialog.getInstance().setChoice(2, 54, 1, amount, value);
            Squad.getInstance().addItem(amount, value);
            break;
         case 1:
            MessageDialog.getInstance().setChoice(2, 55, 2, amount, value);
            Squad.getInstance().addEquipment(amount, value);
            break;
         case 2:
            Squad.getInstance().setSlotState(amount, value);
            byte count = Squad.getInstance().countActive();
            switch(count) {
            case 3:
               Squad.getInstance();
               Squad.setBonuses(300, 100, 40);
               this.suspend();
               return;
            case 10:
               Squad.getInstance();
               Squad.setBonuses(700, 280, 90);
               this.suspend();
               return;
            case 20:
               Squad.getInstance();
               Squad.setBonuses(1500, 500, 260);
               this.suspend();
               return;
            default:
               this.suspend();
               return;
            }
         default:
            break;
         }

         this.suspend();
         return;
      }
      case 6:
         // Starts the return-point chain that opcode 98 raises and finishTurn follows.
         this.returnPoint = 0;
         this.hasReturnPoint = true;
         this.advance();
         return;
      case 8:
         this.jumpOnRegister(this.script[this.pc][1]);
         return;
      case 9: {
         // Sets a sprite's sequence, centres the camera when follow is 0 and calls
         // setHidden(true); registers[0] serves only as scratch here.
         byte actorId = this.script[this.pc][1];
         byte seq = this.script[this.pc][2];
         byte follow = this.script[this.pc][3];
         this.registers[0] = this.findSpriteIndex(actorId);
         this.world.sprites[this.registers[0]].setSequenceIndex(seq);
         this.world.sprites[this.registers[0]].setSequence(seq);
         if (follow == 0) {
            GameScene.getInstance();
            GameScene.centerCamera(this.world.sprites[this.registers[0]].x, this.world.sprites[this.registers[0]].y);
         }

         this.world.sprites[this.registers[0]].setHidden(true);
         this.advance();
         return;
      }
      case 10: {
         // walkFlag 0 places the sprite at once; any other value is the tick count of the walk
         // that tick 10 performs.
         byte spriteId = this.script[this.pc][1];
         int targetX = ImageLoader.unpack(this.script[this.pc][2], this.script[this.pc][3]);
         int targetY = ImageLoader.unpack(this.script[this.pc][4], this.script[this.pc][5]);
         byte newSeq = this.script[this.pc][6];
         byte walkFlag = this.script[this.pc][7];
         byte follow = this.script[this.pc][8];
         int spriteIdx = this.registers[1] = this.findSpriteIndex(spriteId);
         this.world.sprites[this.registers[1]].setHidden(true);
         if (walkFlag == 0) {
            this.world.sprites[spriteIdx].setPosition(targetX, targetY);
            if (newSeq != -1) {
               this.world.sprites[spriteIdx].selectPose(4, newSeq);
            }

            // Restarts the animation from its first frame after the pose change.
            this.world.sprites[spriteIdx].frameIndex = 0;
            if (follow == 0) {
               GameScene.getInstance();
               GameScene.centerCamera(targetX, targetY);
            }

            this.advance();
            return;
         }

         // Register layout read by tick 10: [0] ticks left, [1] sprite index, [2] and [3] target,
         // [4] final pose, [5] follow flag.
         this.registers[2] = targetX;
         this.registers[3] = targetY;
         this.registers[4] = newSeq;
         this.registers[0] = walkFlag;
         this.registers[5] = follow;
         if (newSeq != -1) {
            this.world.sprites[this.registers[1]].selectPose(5, newSeq);
         }

         this.world.sprites[spriteIdx].frameIndex = 0;
         this.suspend();
         return;
      }
      case 11: {
         // Relative jump: advance adds one more, so offset 0 is the next record and offset 3 lands
         // four records on; the offset is a signed byte.
         byte offset = this.script[this.pc][1];
         this.pc += offset;
         this.advance();
         return;
      }
      case 13:
         // Prepares the template animation over sprite [1] with sequence [2].
         this.setupSprite(this.script[this.pc][1], this.script[this.pc][2]);
         return;
      case 15: {
         byte id = this.script[this.pc][1];
         this.registers[0] = this.findSpriteIndex(id);
         this.world.sprites[this.registers[0]].hidden = true;
         this.advance();
         return;
      }
      case 17: {
         byte id = this.script[this.pc][1];
         // Adds unit [1] to the squad and calls setHidden(true) on its world sprite.
         Squad.getInstance().addUnit(id);
         this.world.sprites[this.findSpriteIndex(id)].setHidden(true);
         this.advance();
         return;
      }
      case 18: {
         byte id = this.script[this.pc][1];
         // hide 0 passes true to setHidden; paths are rebuilt after the squad changes.
         byte hide = this.script[this.pc][2];
         Squad.getInstance();
         Squad.removeUnit(id);
         this.world.sprites[this.findSpriteIndex(id)].setHidden(hide == 0);
         Squad.getInstance().rebuildPaths();
         this.advance();
         return;
      }
      case 30: {
         // Layout: [1] scene mode, [2] code, [3] pair count n, pairs from [4], then two bytes of
         // y, two of x and the target byte. Example: with n 2 the pairs fill 4 to 7, y is at 8 and
         // 9, x at 10 and 11, target at 12.
         byte[][] dpad = new byte[this.script[this.pc][3]][2];

         for(int i = 0; i < this.script[this.pc][3]; ++i) {
            dpad[i][0] = this.script[this.pc][4 + (i << 1)];
            dpad[i][1] = this.script[this.pc][5 + (i << 1)];
         }

         this.waitForChoice(this.script[this.pc][2], ImageLoader.unpack(this.script[this.pc][(this.script[this.pc][3] << 1) + 4], this.script[this.pc][(this.script[this.pc][3] << 1) + 5]), ImageLoader.unpack(this.script[this.pc][(this.script[this.pc][3] << 1) + 6], this.script[this.pc][(this.script[this.pc][3] << 1) + 7]), this.script[this.pc][(this.script[this.pc][3] << 1) + 8]);
         return;
      }
      case 31: {
         // Register layout read by tick 31: [0] ticks, [1] and [2] camera delta per tick.
         byte dx = this.script[this.pc][1];
         byte dy = this.script[this.pc][2];
         byte duration = this.script[this.pc][3];
         this.registers[1] = dx;
         this.registers[2] = dy;
         this.registers[0] = duration;
         this.suspend();
         return;
      }
      case 32: {
         byte actorId = this.script[this.pc][1];
         byte dx = this.script[this.pc][2];
         byte dy = this.script[this.pc][3];
         byte newSeq = this.script[this.pc][4];
         byte duration = this.script[this.pc][5];
         byte follow = this.script[this.pc][6];
         // Register layout read by tick 32: [0] ticks, [1] sprite index, [2] and [3] per-tick
         // delta, [4] final pose or -1, [5] follow flag.
         this.registers[1] = this.findSpriteIndex(actorId);
         this.registers[2] = dx;
         this.registers[3] = dy;
         this.registers[4] = newSeq;
         this.registers[0] = duration;
         this.registers[5] = follow;
         if (newSeq != -1) {
            this.world.sprites[this.registers[1]].selectPose(5, newSeq);
         }

         this.world.sprites[this.registers[1]].setHidden(true);
         this.suspend();
         return;
      }
      case 33: {
         byte ticks = this.script[this.pc][1];
         GameCanvas.getInstance().startEffect(ticks);
         this.suspend();
         return;
      }
      case 36: {
         byte toSet = this.script[this.pc][1];
         byte value = this.script[this.pc][2];
         byte reset = this.script[this.pc][3];
         // reset 0 also makes this variable lastActor, which the trigger and choice searches test.
         if (reset == 0) {
            lastActor = toSet;
         }

         Assets.variables[toSet] = value;
         this.advance();
         return;
      }
      case 39: {
         byte tick = this.script[this.pc][1];
         // Countdown for tick 39, one per run call.
         this.registers[0] = tick;
         this.suspend();
         return;
      }
      case 40: {
         // Layout: [1] unit count, unit ids from [2].
         byte[] squadUnits = new byte[this.script[this.pc][1]];

         for(byte i = 0; i < squadUnits.length; ++i) {
            squadUnits[i] = this.script[this.pc][i + 2];
         }

         Squad.getInstance().setSquad(squadUnits);
         this.advance();
         return;
      }
      case 41: {
         int spriteIdx = this.findSpriteIndex(this.script[this.pc][1]);
         int tx = this.world.sprites[spriteIdx].x;
         int ty = this.world.sprites[spriteIdx].y;
         byte frame = this.script[this.pc][2];
         // Frame 0 moves the camera at once; any other value stores the target for tick 41 to
         // reach over that many ticks.
         if (frame == 0) {
            GameScene.cameraX = tx - 120;
            GameScene.cameraY = ty - 160;
            GameScene.cameraX = GameScene.cameraX < 0 ? 0 : GameScene.cameraX;
            GameScene.cameraX = GameScene.cameraX > TileMap.getInstance().pixelWidth - 240 && TileMap.getInstance().pixelWidth - 240 >= 0 ? TileMap.getInstance().pixelWidth - 240 : GameScene.cameraX;
            GameScene.cameraY = GameScene.cameraY < 0 ? 0 : GameScene.cameraY;
            GameScene.cameraY = GameScene.cameraY > TileMap.getInstance().pixelHeight - 320 && TileMap.getInstance().pixelHeight - 320 >= 0 ? TileMap.getInstance().pixelHeight - 320 : GameScene.cameraY;
            this.advance();
            return;
         }

         // Stored as a camera position, so the sprite ends mid-view before clamping.
         this.registers[1] = tx - 120;
         this.registers[2] = ty - 160;
         this.registers[0] = frame;
         this.suspend();
         return;
      }
      case 42:
         // Layout: [1] sprite id, [2] and [3] x, [4] and [5] y, [6] sequence, [7] speed.
         this.runSpriteCommand(this.script[this.pc][1], ImageLoader.unpack(this.script[this.pc][2], this.script[this.pc][3]), ImageLoader.unpack(this.script[this.pc][4], this.script[this.pc][5]), this.script[this.pc][6], this.script[this.pc][7]);
         return;
      case 45: {
         byte varId = this.script[this.pc][1];
         // Variables are bytes, so 127 wraps to -128.
         Assets.variables[varId]++;
         this.advance();
         return;
      }
      case 46: {
         byte kind = this.script[this.pc][1];
         byte high = this.script[this.pc][2];
         byte low = this.script[this.pc][3];
         int amount = ImageLoader.unpack(high, low);
         // Kind 0 removes and kind 1 adds the amount, each with a message; tick 46 waits for the
         // panel to close.
         switch(kind) {
         case 0:
            Squad.getInstance();
            Squad.addCredits(-amount);
            MessageDialog.getInstance().setTextPair("失去金钱:".toCharArray(), ("" + amount).toCharArray());
            break;
         case 1:
            Squad.getInstance();
            Squad.addCredits(amount);
            MessageDialog.getInstance().setTextPair("获得金钱:".toCharArray(), ("" + amount).toCharArray());
            break;
         default:
            break;
         }

         this.suspend();
         return;
      }
      case 49:
         // Every squad unit gets the same position and sequence.
         for(byte u = 0; u < Squad.squadIds.length; ++u) {
            Squad.units[Squad.squadIds[u]].setPosition(ImageLoader.unpack(this.script[this.pc][1], this.script[this.pc][2]), ImageLoader.unpack(this.script[this.pc][3], this.script[this.pc][4]));
            Squad.units[Squad.squadIds[u]].setSequence(this.script[this.pc][5]);
         }

         this.advance();
         return;
      case 50:
         // Returns to the main menu, restarts track 0 and stops the script.
         GameCanvas.getInstance().setScreen(MainMenuScreen.getInstance());
         GameScene.getInstance().showFlash = false;
         MusicPlayer.requestStop();
         MusicPlayer.playTrack(0);
         this.halt();
         return;
      case 51: {
         // runs every instruction up to the closing 52 at once and keeps the state of those that keep running
         if (this.savedRegisters == null) {
            // A non-null savedRegisters means an earlier block is still ticking, so its slots are
            // reused rather than cleared.
            this.savedRegisters = new int[20][10];
            this.savedTags = new byte[20];
         }

         int blockEnd;
         // Each inner record runs once through the normal switch; the loop relies on a closing 52
         // before the end of the script.
         for(blockEnd = this.pc + 1; this.script[blockEnd][0] != 52; ++blockEnd) {
            this.pc = blockEnd;
            this.executeInstruction();
            // A suspended record copies its opcode and registers into the first slot whose
            // countdown is 0; with all 20 busy it is not saved.
            if (this.running) {
               for(byte slot = 0; slot < this.savedRegisters.length; ++slot) {
                  if (this.savedRegisters[slot][0] == 0) {
                     this.savedTags[slot] = this.script[this.pc][0];

                     for(byte ctr = 0; ctr < 10; ++ctr) {
                        this.savedRegisters[slot][ctr] = this.registers[ctr];
                     }
                     break;
                  }
               }
            }
         }

         // savedCount becomes one past the highest busy slot, so run skips empty slots at the end.
         for(byte slot = (byte)(this.savedRegisters.length - 1); slot >= 0; --slot) {
            if (this.savedRegisters[slot][0] != 0) {
               this.savedCount = slot + 1;
               break;
            }
         }

         // Placing pc just before the 52 lets advance leave the closing record to run next.
         this.pc = blockEnd - 1;
         this.advance();
         return;
      }
      case 52:
         // Records the block mode and steps past itself without advance; mode 0 then waits for the
         // block while mode 1 keeps executing.
         this.blockMode = this.script[this.pc][1];
         this.inBlock = true;
         ++this.pc;
         switch(this.blockMode) {
         case 0:
            this.stepping = false;
            break;
         case 1:
            this.stepping = true;
            break;
         default:
            break;
         }

         return;
      case 58:
         GameScene.getInstance().setEffect(this.script[this.pc][1]);
         this.advance();
         return;
      case 60:
         // registers[0] holds the mode; mode 2 also keeps [2] in registers[3] while waiting.
         this.registers[0] = this.script[this.pc][1];
         switch(this.registers[0]) {
         case -1:
            GameScene.scrolling = false;
            this.advance();
            return;
         case 1:
            GameScene.scrolling = true;
            this.advance();
            return;
         case 2:
            GameScene.scrolling = true;
            GameScene.drainFuel = true;
            this.registers[3] = this.script[this.pc][2];
            this.suspend();
            return;
         default:
            return;
         }
      case 62:
         GameScene.getInstance().queueAttack();
         this.suspend();
         return;
      case 63:
         for(short spriteId = 0; spriteId < this.world.sprites.length; ++spriteId) {
            // Every sprite with reversed set must be a ChaserSprite for these casts to succeed.
            // Operand 0 pauses and hides them; any other value resumes them, shows them and resets
            // their state to 0.
            if (this.world.sprites[spriteId].reversed) {
               if (this.script[this.pc][1] == 0) {
                  ((ChaserSprite)this.world.sprites[spriteId]).paused = true;
                  this.world.sprites[spriteId].hidden = true;
               } else {
                  ((ChaserSprite)this.world.sprites[spriteId]).paused = false;
                  this.world.sprites[spriteId].hidden = false;
                  ((ChaserSprite)this.world.sprites[spriteId]).state = 0;
               }
            }
         }

         this.advance();
         return;
      case 70:
         // 0 shows the flash with the mode in [2]; 1 hides it and zeroes the cutscene timer.
         switch(this.script[this.pc][1]) {
         case 0:
            GameScene.getInstance().showFlash = true;
            GameScene.getInstance().flashMode = this.script[this.pc][2];
            break;
         case 1:
            GameScene.getInstance().showFlash = false;
            GameScene.getInstance().cutsceneTimer = 0;
            break;
         default:
            break;
         }

         this.advance();
         return;
      case 71: {
         // Layout: [1] speaker kind, [2] option count, [3] menu id, then two bytes per option text
         // index from [4]. The first option starts selected.
         MessageDialog.getInstance().selectedOption = 1;
         MessageDialog.menuId = this.script[this.pc][3];
         byte kind = this.script[this.pc][1];
         String[] choices = new String[this.script[this.pc][2]];

         for(short c = 0; c < choices.length; ++c) {
            int idx = ImageLoader.unpack(this.script[this.pc][4 + (c << 1)], this.script[this.pc][5 + (c << 1)]);
            choices[c] = this.texts[idx];
         }

         byte id;
         switch(kind) {
         // Kind -7 shows the menu with id 2 and no speaker animation; any other kind is also the
         // sprite id animated with sequence 0.
         case -7:
            id = 2;
            break;
         default:
            id = kind;
            this.setupSprite(kind, (byte)0);
            break;
         }

         // The answer returns through onMenuJump, matched against opcode 72 records.
         MessageDialog.getInstance().showOptions(id, kind, choices);
         this.suspend();
         return;
      }
      case 73: {
         byte id = this.script[this.pc][1];
         GameScreen.getInstance();
         // Opens the list screen in mode id and switches GameScene to state 5 while the script
         // waits.
         GameScreen.getInstance().enterMode(id);
         GameScreen.getInstance().loadList();
         GameScreen.getInstance().setSubMode(10);
         GameScreen.getInstance().setActionStep(0);
         GameScreen.getInstance().initPositions();
         GameScene.getInstance().setState(5);
         this.suspend();
         return;
      }
      case 74: {
         byte mode = this.script[this.pc][1];
         byte level = this.script[this.pc][2];
         // The puzzle result returns through onKeyJump, matched against opcode 75 records.
         PuzzleScreen.getInstance().setup(mode, level);
         GameScene.getInstance().setState(8);
         this.suspend();
         return;
      }
      case 76: {
         byte unitX = this.script[this.pc][1];
         byte unitY = this.script[this.pc][2];
         byte unitId = this.script[this.pc][3];
         byte grade = this.script[this.pc][4];
         // Passes the position, unit and grade to Hud, switches to state 3 and halts the script.
         Hud.getInstance().setBattleParams(unitX, unitY, unitId, grade);
         GameScene.getInstance().setState(3);
         this.halt();
         return;
      }
      case 77: {
         byte track = this.script[this.pc][1];
         // -1 stops playback; any other value restarts on that track.
         if (track != -1) {
            MusicPlayer.requestStop();
            MusicPlayer.playTrack(track);
         } else {
            MusicPlayer.stopPlayer();
         }

         this.advance();
         return;
      }
      case 78: {
         byte id = this.script[this.pc][1];
         byte vis = this.script[this.pc][2];
         // Looks only among sprites of kind 2; vis 0 hides, any other value shows.
         this.registers[0] = this.findSpriteOfType(id);
         if (vis == 0) {
            this.world.sprites[this.registers[0]].hidden = true;
         } else {
            this.world.sprites[this.registers[0]].hidden = false;
         }

         this.advance();
         return;
      }
      case 79:
         // tick 79 handles the save and the panel.
         this.suspend();
         return;
      case 82:
         this.jumpOnScore(this.script[this.pc][1], this.script[this.pc][2], this.script[this.pc][3]);
         return;
      case 83:
         this.jumpOnCounter(this.script[this.pc][1], this.script[this.pc][2]);
         return;
      case 84:
         // -1 leaves formation or heavy-tank mode; 0 enters formation mode unless it is already
         // on.
         switch(this.script[this.pc][1]) {
         case -1:
            if (Squad.heavyTank || Squad.formationMode) {
               Squad.formationMode = false;
               Squad.getInstance().finishMove();
            }
            break;
         case 0:
            if (!Squad.formationMode) {
               Squad.formationMode = true;
               Squad.getInstance().refresh();
            }
            break;
         default:
            break;
         }

         this.advance();
         return;
      case 90:
         Hud.battleTurns = this.script[this.pc][1];
         this.advance();
         return;
      case 91:
         switch(this.script[this.pc][1]) {
         case 1:
            // A negative first send count moves on to the next record; otherwise SmsGame starts,
            // GameScene enters state 7 and the script waits.
            if (SmsGame.sendCounts[0] < 0) {
               this.advance();
               return;
            }

            SmsGame.getInstance().start(SmsGame.getInstance().stateZero, 2);
            GameScene.getInstance().setState(7);
            this.suspend();
            return;
         default:
            return;
         }
      case 92:
         this.startCutscene(this.script[this.pc][1], this.script[this.pc][2]);
         return;
      case 93:
         switch(this.script[this.pc][1]) {
         case 0:
            GameCanvas.getInstance().setScreen(MainMenuScreen.getInstance());
            break;
         default:
            break;
         }

         this.suspend();
         return;
      case 94:
         this.jumpOnSendCount(this.script[this.pc][1]);
         return;
      case 95:
         MusicPlayer.requestStop();
         MusicPlayer.playTrack(0);
         // Type 1 also loads the intro text before falling through to start typing.
         switch(this.script[this.pc][1]) {
         case 1:
            GameScene.getInstance().typedChars = GameScene.getInstance().introText.toCharArray();
         default:
            GameScene.getInstance().showTyping = true;
            this.suspend();
            return;
         }
      case 98: {
         byte kind = this.script[this.pc][1];
         byte itemId = this.script[this.pc][2];
         byte count = this.script[this.pc][3];
         switch(kind) {
         case 0:
            // Kind 0 consumes items and, with a return point active, moves it to the next opcode 7
            // label; kind 1 consumes equipment. Both show a message awaited by tick 98.
            Squad.getInstance().consumeItem(Squad.itemCounts, itemId, count, 0, 1);
            MessageDialog.getInstance().setChoice(2, 73, 1, itemId, count);
            if (this.hasReturnPoint) {
               ++this.returnPoint;
            }
            break;
         case 1:
            Squad.getInstance().consumeItem(Squad.equipCounts, itemId, count, 1, 1);
            MessageDialog.getInstance().setChoice(2, 74, 1, itemId, count);
            break;
         default:
            break;
         }

         this.suspend();
         return;
      }
      case 101: {
         // Builds count rows, each a unit id taken from [3] onward and a zero, with the battle
         // index from [2].
         Hud.loadedData = null;
         byte count = this.script[this.pc][1];
         Hud.battleIndex = this.script[this.pc][2];
         Hud.loadedData = new byte[count][2];

         for(int u = 0; u < count; ++u) {
            Hud.loadedData[u][0] = this.script[this.pc][u + 3];
            Hud.loadedData[u][1] = 0;
         }

         this.advance();
         return;
      }
      case 103: {
         byte spriteNo = this.script[this.pc][1];
         byte newSequence = this.script[this.pc][2];
         byte mode = this.script[this.pc][3];
         // Mode -1 removes the sprite effect; any other mode loads sheet sp<n> at the view centre
         // (120, 160) and waits.
         if (mode == -1) {
            GameScene.showSpriteEffect = false;
            GameScene.getInstance().cutsceneSprite = null;
            this.advance();
            return;
         } else {
            GameScene.getInstance().cutsceneSprite = MenuLoader.load("/u/sp" + spriteNo);
            GameScene.getInstance().cutsceneSprite.setSequence(newSequence);
            GameScene.getInstance().cutsceneSprite.setPosition(120, 160);
            GameScene.getInstance().cutsceneSprite.setHidden(true);
            GameScene.getInstance().spriteEffectPhase = spriteNo;
            GameScene.getInstance().cutsceneTimer = 0;
            GameScene.showSpriteEffect = true;
            this.suspend();
            return;
         }
      }
      case 105:
         GameScene.fadeMode = this.script[this.pc][1];
         // -1 hides the fade; 1 shows it with colour and step and continues; 2 also restarts alpha
         // at 0 and waits instead.
         switch(GameScene.fadeMode) {
         case -1:
            GameScene.getInstance().showFade = false;
            this.advance();
            return;
         case 1:
            GameScene.getInstance().showFade = true;
            GameScene.getInstance().fadeColor = ImageLoader.unpack(this.script[this.pc][2], this.script[this.pc][3]);
            GameScene.getInstance().fadeStep = ImageLoader.unpack(this.script[this.pc][4], this.script[this.pc][5]);
            this.advance();
            return;
         case 2:
            GameScene.getInstance().fadeAlpha = 0;
            GameScene.getInstance().showFade = true;
            GameScene.getInstance().fadeColor = ImageLoader.unpack(this.script[this.pc][2], this.script[this.pc][3]);
            GameScene.getInstance().fadeStep = ImageLoader.unpack(this.script[this.pc][4], this.script[this.pc][5]);
            this.suspend();
         default:
            return;
         }
      case 106:
         Hud.getInstance().startEffect(this.script[this.pc][1], 1);
         this.suspend();
         return;
      case 108:
         Hud.getInstance().setAction(this.script[this.pc][1], this.script[this.pc][2], this.script[this.pc][3]);
         this.advance();
         return;
      case 110:
         // [3] 0 starts a timer of the two-byte duration in [1] and [2]; any other value stops it.
         if (this.script[this.pc][3] == 0) {
            int duration = ImageLoader.unpack(this.script[this.pc][1], this.script[this.pc][2]);
            GameScene.getInstance().startTimer((short)duration);
            this.advance();
         } else {
            GameScene.timerActive = false;
            this.advance();
         }
         break;
      default:
         break;
      }

   }

   /**
    * Restarts the first looping sprite whose scriptId is charCode; with no match it returns
    * without advancing. The match is tested before the last-index check, so a match at the final
    * index is still used.
    */
   private void runSpriteCommand(int charCode, int x, int y, int seq, byte speed) {
      AnimatedSprite sprite = null;

      for(byte s = 0; s < Assets.getInstance().sprites.length; ++s) {
         if (Assets.getInstance().sprites[s].looping && Assets.getInstance().sprites[s].scriptId == charCode) {
            sprite = Assets.getInstance().sprites[s];
            break;
         }

         if (s == Assets.getInstance().sprites.length - 1) {
            return;
         }
      }

      sprite.setSequence(seq);
      // The four-byte record carries the speed and the id, its first two bytes 0.
      sprite.applyData(new byte[]{0, 0, speed, (byte)charCode});
      // A position of (0, 0) keeps the sprite where it is.
      if (x != 0 || y != 0) {
         sprite.setPosition(x, y);
      }

      this.advance();
   }

   /**
    * Creates one template-based actor per unit id, each 55 pixels above that unit's world sprite
    * and playing seq, then suspends until tick 3 sees the first actor finish.
    */
   private void spawnActors(byte[] ids, byte seq) {
      this.spriteIds = new int[ids.length + 1];
      actors = new AnimatedSprite[ids.length];
      Assets.loadSprites();
      // Doubled frame count of seq.
      this.spriteIds[0] = Assets.template.sequences[seq].length << 1;

      for(int i = 0; i < ids.length; ++i) {
         actors[i] = AnimatedSprite.createSprite(Assets.template);
         this.spriteIds[i + 1] = this.findSpriteIndex(ids[i]);
         actors[i].frameDelay = 2;
         actors[i].setSequence(seq);
         actors[i].setPosition(this.world.sprites[this.spriteIds[i + 1]].x, this.world.sprites[this.spriteIds[i + 1]].y - 55);
      }

      GameScene.showBattle = true;
      GameScene.battleMode = 1;
      this.suspend();
   }

   /**
    * Ends the script's turn: sets squad sprite visibility for the current mode, switches GameScene
    * to state 1 and halts, then follows a pending return point and, in sub-state 1, moves to state
    * 3.
    */
   private void finishTurn() {
      if (GameScene.getInstance().subState == 0) {
         if (!Squad.formationMode && !Squad.heavyTank) {
            for(int u = 0; u < Squad.squadIds.length; ++u) {
               Squad.units[Squad.squadIds[u]].setHidden(true);
            }
         } else {
            for(int u = 0; u < Squad.squadIds.length; ++u) {
               // Squad world sprites use script id -(unit id) - 2, so unit 0 is -2 and unit 3 is
               // -5.
               int spriteIdx = this.findSpriteIndex(-Squad.squadIds[u] - 2);
               if (Squad.heavyTank) {
                  // At asset index 46 the first unit gets setHidden(true) and the rest
                  // setHidden(false).
                  if (Assets.getInstance().currentIndex == 46) {
                     if (u > 0) {
                        Assets.getInstance().sprites[spriteIdx].setHidden(false);
                     } else {
                        Assets.getInstance().sprites[spriteIdx].setHidden(true);
                     }
                  } else {
                     if (u > 0) {
                        Assets.getInstance().sprites[spriteIdx].setHidden(false);
                     }

                     Assets.getInstance().sprites[spriteIdx].setHidden(true);
                  }
               } else {
                  Assets.getInstance().sprites[spriteIdx].setHidden(true);
               }
            }
         }
      }

      GameScene.getInstance().setState(1);
      this.halt();
      // The return search runs after halt, so finding opcode 7 with operand returnPoint resumes
      // stepping after that label; without a match the script stays halted and the return point
      // stays set.
      if (this.hasReturnPoint) {
         for(int i = 0; i < this.script.length; ++i) {
            if (this.script[i][0] == 7 && this.script[i][1] == this.returnPoint) {
               this.hasReturnPoint = false;
               this.returnPoint = 0;
               this.pc = i;
               this.advance();
               break;
            }
         }
      }

      // Sub-state 1 hands control to GameScene state 3 and resets Hud's action code.
      if (GameScene.getInstance().subState == 1) {
         GameScene.getInstance().setState(3);
         GameScene.getInstance().subState = 0;
         Hud.getInstance().actionCode = 0;
      }

   }

   /**
    * Places the template's seq animation 58 pixels above sprite id and makes it the active
    * template. registers[0] gets the doubled frame count and registers[1] the sprite index, which
    * a record saved in a parallel block carries into its slot.
    */
   private void setupSprite(byte id, byte seq) {
      Assets.loadSprites();
      this.registers[0] = Assets.template.sequences[seq].length << 1;
      this.registers[1] = this.findSpriteIndex(id);
      Assets.activeTemplate = Assets.template;
      Assets.activeTemplate.setSequence(seq);
      Assets.template.frameDelay = 2;
      Assets.template.setSequence(seq);
      Assets.template.setPosition(this.world.sprites[this.registers[1]].x, this.world.sprites[this.registers[1]].y - 58);
      GameScene.battleMode = 0;
   }

   /**
    * Places the camera from the selected unit unless the squad is moving. Units right of x 240 or
    * below y 160 land at the right or bottom view edge, others mid-view. Example: a unit at (300,
    * 100) gives camera (60, 0) after -60 is clamped to 0.
    */
   public static void centerCamera() {
      if (!Squad.moving) {
         int tx = Squad.units[Squad.selectedIndex].x;
         int ty = Squad.units[Squad.selectedIndex].y;
         if (tx > 240) {
            GameScene.cameraX = tx - 240;
         } else {
            GameScene.cameraX = tx - 120;
         }

         if (ty > 160) {
            GameScene.cameraY = ty - 320;
         } else {
            GameScene.cameraY = ty - 160;
         }

         GameScene.cameraX = GameScene.cameraX < 0 ? 0 : GameScene.cameraX;
         GameScene.cameraX = GameScene.cameraX > TileMap.getInstance().pixelWidth - 240 && TileMap.getInstance().pixelWidth - 240 >= 0 ? TileMap.getInstance().pixelWidth - 240 : GameScene.cameraX;
         GameScene.cameraY = GameScene.cameraY < 0 ? 0 : GameScene.cameraY;
         GameScene.cameraY = GameScene.cameraY > TileMap.getInstance().pixelHeight - 320 && TileMap.getInstance().pixelHeight - 320 >= 0 ? TileMap.getInstance().pixelHeight - 320 : GameScene.cameraY;
      }

   }

   /**
    * Stores value as the scene mode, then moves to each opcode 30 record with that mode in turn; i
    * - 1 plus advance lands on the record itself, so the last match runs next.
    */
   public final void jumpOnChoice(byte value) {
      this.sceneMode = value;

      for(int i = 0; i < this.script.length; ++i) {
         if (this.script[i][0] == 30 && this.script[i][1] == value) {
            this.pc = i - 1;
            this.advance();
         }
      }

   }

   /**
    * Looks for an opcode 30 record of the current scene mode whose first pair names lastActor with
    * its current value. A match jumps past that record, or ends the turn when code is -1. With no
    * match, code -1 advances; otherwise spawn fields and currentIndex are set from the operands,
    * the effect starts and tick 30 waits for it.
    */
   private void waitForChoice(byte code, int choiceY, int choiceX, byte target) {
      for(int i = 0; i < this.script.length; ++i) {
         if (this.script[i][0] == 30 && this.script[i][1] == this.sceneMode && Assets.variables[lastActor] == this.script[i][5] && this.script[i][4] == lastActor) {
            if (code != -1) {
               this.pc = i;
               this.advance();
               return;
            }

            this.finishTurn();
            return;
         }
      }

      if (code == -1) {
         this.advance();
         return;
      }

      this.world.spawnY = choiceY;
      this.world.spawnX = choiceX;
      this.world.spawnSequence = target;
      this.world.currentIndex = code;
      GameScene.getInstance().setEffect((byte)-1);
      this.suspend();
   }

   /**
    * Linear search by scriptId; an unmatched id or a null sprite array yields 0, so the caller
    * acts on sprite 0.
    */
   public final int findSpriteIndex(int id) {
      if (this.world.sprites != null) {
         for(int s = 0; s < this.world.sprites.length; ++s) {
            if (this.world.sprites[s].scriptId == id) {
               return s;
            }
         }

         return 0;
      } else {
         return 0;
      }
   }

   /**
    * Resumes after the first opcode 34 record whose pairs all match, with [1] the pair count and
    * pairs from [2]. The steps of advance are repeated inline without its state change or lock
    * check. With no match the turn ends through finishTurn.
    */
   public final void jumpOnFlags() {
      for(int i = 0; i < this.script.length; ++i) {
         if (this.script[i][0] == 34) {
            boolean allSet = true;

            for(int j = 0; j < this.script[i][1]; ++j) {
               if (Assets.variables[this.script[i][(j << 1) + 2]] != this.script[i][(j << 1) + 3]) {
                  allSet = false;
                  break;
               }
            }

            if (allSet) {
               this.pc = i;
               this.running = false;
               this.stepping = true;
               ++this.pc;
               return;
            }
         }
      }

      this.finishTurn();
   }

   public final void onKeyJump() {
      // The puzzle's mode and level select the opcode 75 record; no match leaves pc and the panel
      // unchanged.
      byte mode = (byte)PuzzleScreen.getInstance().getMode();
      byte step = (byte)PuzzleScreen.getInstance().getLevel();

      for(int i = 0; i < this.script.length; ++i) {
         if (this.script[i][0] == 75 && this.script[i][1] == mode && this.script[i][2] == step) {
            GameScene.showUnitPanel = false;
            this.pc = i;
            this.advance();
            return;
         }
      }

   }

   public final void onMenuJump(byte option) {
      for(int i = 0; i < this.script.length; ++i) {
         // Matches on the dialog's menuId and the chosen option. No match leaves pc
         // unchanged.
         if (this.script[i][0] == 72 && this.script[i][1] == MessageDialog.menuId && this.script[i][2] == option) {
            this.pc = i;
            this.advance();
            return;
         }
      }

   }

   /**
    * Same search as findSpriteIndex, but only over sprites of kind 2, giving 0 when none matches.
    */
   private int findSpriteOfType(int typeId) {
      for(int s = 0; s < this.world.sprites.length; ++s) {
         if (this.world.sprites[s].kind == 2 && this.world.sprites[s].scriptId == typeId) {
            return s;
         }
      }

      return 0;
   }

   /**
    * Resumes after the opcode 82 record labelled target whose [4] is 1 when credits reach the
    * threshold and 0 otherwise; threshold 500 with 620 credits selects [4] 1.
    */
   private void jumpOnScore(byte target, byte high, byte low) {
      int matched = 0;
      int threshold = ImageLoader.unpack(high, low);
      if (Squad.credits >= threshold) {
         matched = 1;
      }

      for(int i = 0; i < this.script.length; ++i) {
         if (this.script[i][0] == 82 && this.script[i][1] == target && this.script[i][4] == matched) {
            this.pc = i;
            this.advance();
            return;
         }
      }

   }

   /**
    * Resumes after the opcode 8 record for varId whose [2] equals the variable's current value; no
    * match leaves pc unchanged.
    */
   private void jumpOnRegister(byte varId) {
      byte current = Assets.variables[varId];

      for(int i = 0; i < this.script.length; ++i) {
         if (this.script[i][0] == 8 && this.script[i][1] == varId && this.script[i][2] == current) {
            this.pc = i;
            this.advance();
            return;
         }
      }

   }

   /**
    * Resumes after the opcode 83 record for item charCode whose [3] is 1 when at least sequence
    * items are held, else 0.
    */
   private void jumpOnCounter(byte charCode, byte sequence) {
      Squad.getInstance();
      short count = Squad.getItemCount(charCode);
      int matched = 0;
      if (count >= sequence) {
         matched = 1;
      }

      for(int i = 0; i < this.script.length; ++i) {
         if (this.script[i][0] == 83 && this.script[i][1] == charCode && this.script[i][3] == matched) {
            this.pc = i;
            this.advance();
            return;
         }
      }

   }

   /**
    * Sets sub-state 3 and, unless arg is -1, opens cutscene type and waits for tick 92; type 1
    * instead creates the canvas buffer and continues. arg -1 closes the cutscene, releases the
    * buffer and returns to sub-state 0.
    */
   private void startCutscene(byte type, byte arg) {
      GameScene.getInstance().subState = 3;
      if (arg != -1) {
         switch(type) {
         case 0:
            GameScene.getInstance().showCutscene = true;
            GameScene.cutsceneType = type;
            GameScene.getInstance().cutsceneSprite = MenuLoader.load("/u/ship");
            GameScene.getInstance().tankSprite = MenuLoader.load("/u/mjgx");
            GameScene.getInstance().flagSprite = MenuLoader.load("/u/mjx");
            GameScene.getInstance().cutsceneImage = ImageLoader.load("/u/moon");
            GameScene.getInstance().cutsceneSprite.setPosition(390, 110);
            GameScene.getInstance().prepareIntroText();
            this.suspend();
            return;
         case 1:
            GameCanvas.getInstance().createBuffer();
            GameScene.getInstance().subState = 0;
            this.advance();
            return;
         case 2:
            // Six result images, /u/zhang0 to /u/zhang5, with arg as the result phase.
            GameScene.getInstance().resultImages = new Image[6];

            for(int i = 0; i < GameScene.getInstance().resultImages.length; ++i) {
               GameScene.getInstance().resultImages[i] = ImageLoader.load("/u/zhang" + i);
            }

            GameScene.getInstance().showCutscene = true;
            GameScene.cutsceneType = type;
            GameScene.resultPhase = arg;
            this.suspend();
            return;
         case 3:
            GameScene.getInstance().showCutscene = true;
            GameScene.cutsceneType = type;
            GameScene.getInstance().cutsceneImage = ImageLoader.load("/u/end");
            this.suspend();
            return;
         default:
            GameScene.getInstance().showCutscene = true;
            GameScene.cutsceneType = type;
            // Any other type loads /u/in followed by the type number.
            GameScene.getInstance().cutsceneImage = ImageLoader.load("/u/in" + type);
            this.suspend();
            return;
         }
      }

      GameScene.getInstance().showCutscene = false;
      GameCanvas.bufferReady = false;
      GameCanvas.frameReady = false;
      GameCanvas.getInstance().buffer = null;
      GameScene.getInstance().subState = 0;
      this.advance();
   }

   /**
    * Only kind 1 reads a count; other kinds test 0 and so select the record with [2] 0. A negative
    * count selects [2] 1.
    */
   private void jumpOnSendCount(byte kind) {
      byte count = 0;
      if (kind == 1) {
         count = SmsGame.sendCounts[0];
      }

      int negative = 0;
      if (count < 0) {
         negative = 1;
      }

      for(int i = 0; i < this.script.length; ++i) {
         if (this.script[i][0] == 94 && this.script[i][1] == kind && this.script[i][2] == negative) {
            this.pc = i;
            this.advance();
            return;
         }
      }

   }

   /**
    * Resumes after the first opcode 111 record; no match leaves pc unchanged.
    */
   public final void jumpToEnd() {
      for(int i = 0; i < this.script.length; ++i) {
         if (this.script[i][0] == 111) {
            this.pc = i;
            this.advance();
            return;
         }
      }

   }
}
