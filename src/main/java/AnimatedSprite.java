/*
 * Holds a sprite that is built from image parts and plays its animation. A sequence lists frame
 * numbers, each frame lists parts with an offset and a transform, and each part gives a rectangle
 * in the shared image. nextFrame steps through the current sequence, and paint or paintWithOffset
 * draws that frame part by part through ScreenDraw.drawRegion. Sequences 0 to 15 also serve as a
 * facing and pose grid, kept in column and row. A separate eased move runs as resetPosition, then
 * setTarget, then stepMove each tick until isMoveDone returns true.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class AnimatedSprite {
  public short boundBottom;
  public short boundLeft;
  public short boundRight;
  public short boundTop;
  public short offsetX;
  /**
   * Four bytes per part: entries 2, 3, 1 and 0 are passed to ScreenDraw.drawRegion in that order,
   * and entries 0 and 1 also shift the draw point for transformed parts.
   */
  private byte[][] partData;
  /**
   * One list of parts per frame, each given as part index, transform flags, x offset and y offset
   * from the sprite position.
   */
  private byte[][][] frames;
  /**
   * One list of frame numbers per sequence, indexing frames and read as unsigned bytes, so values
   * up to 255 work.
   */
  public byte[][] sequences;
  private Image image;
  public short areaTop;
  public short areaLeft;
  /**
   * Chooses the subclass in createSprite; the values tested there are single bits from 2 to 64.
   */
  public short kind;
  public short areaRight;
  public short areaBottom;
  public short hitLeft;
  public short hitRight;
  public short hitTop;
  public short slideStepX;
  public short slideStepY;
  public int x;
  public int y;
  public byte scriptId;
  /**
   * Scale of the eased move: after n steps the offset is acceleration times n squared, halved and
   * truncated.
   */
  public byte acceleration;
  public int originX;
  public int originY;
  /**
   * column and row are set only by setSequenceIndex for sequences 0 to 15; other sequences leave
   * them unchanged.
   */
  public byte column;
  public byte row;
  public byte stepSize;
  /**
   * Starts at 0, for which stepMove moves nothing and isMoveDone never returns true, until
   * setTarget picks 1, 2 or 3.
   */
  private byte moveMode;
  public boolean hidden;
  public boolean mirrored;
  public boolean looping;
  public boolean reversed;
  public boolean flipped;
  public boolean stopped;
  public int sequenceIndex;
  public int frameIndex;
  public byte frameDelay;
  /**
   * Counts calls to nextFrame since the last frame change.
   */
  private byte frameTicks;
  private byte partFlags;
  private int drawX;
  private int drawY;
  private int partIndex;
  private int currentFrame;
  /**
   * Set only by resetPosition; setTarget and stepMove measure the move from here, so resetPosition
   * must come first.
   */
  private int startX;
  private int startY;
  private int offsetDX;
  private int offsetDY;
  private int targetX;
  private int targetY;
  private int deltaX;
  private int deltaY;
  /**
   * Steps taken in the current move; cleared only when isMoveDone reports the end.
   */
  private int elapsed;

  /**
   * Default bounds form a 12-pixel box centred horizontally above the anchor; the slide probes
   * step 12 across and 6 down.
   */
  public AnimatedSprite(Image image, byte[][] partData, byte[][][] frames, byte[][] sequences) {
    // The other fields keep Java defaults, so position, sequence, frame and kind all start at 0.
    this.hidden = false;
    this.boundBottom = 0;
    this.boundLeft = -6;
    this.boundRight = 6;
    this.boundTop = -6;
    this.offsetX = 0;
    this.hitLeft = -6;
    this.hitRight = 6;
    this.hitTop = -6;
    this.slideStepX = 12;
    this.slideStepY = 6;
    this.stepSize = 4;
    this.frameDelay = 1;
    this.frameTicks = 0;
    this.image = image;
    this.partData = partData;
    this.frames = frames;
    this.sequences = sequences;
  }

  public final void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public final void setOrigin(int x, int y) {
    this.originX = x;
    this.originY = y;
  }

  /**
   * Bits of extra[1] set the flags: 0x40 mirrored, 0x01 hidden, 0x02 looping, 0x04 reversed, 0x08
   * flipped and 0x20 stopped. The whole array then goes to applyData. The sequence is assigned
   * directly, so frameIndex, column and row are left as they were, and pairIndex is not read.
   */
  public final void setState(int pairIndex, short[] pairPos, byte[] extra) {
    setPosition(pairPos[0], pairPos[1]);
    sequenceIndex = extra[0];
    mirrored = (extra[1] & 0x40) != 0;
    hidden = (extra[1] & 0x01) != 0;
    looping = (extra[1] & 0x02) != 0;
    reversed = (extra[1] & 0x04) != 0;
    flipped = (extra[1] & 0x08) != 0;
    stopped = (extra[1] & 0x20) != 0;
    applyData(extra);
  }

  public abstract void applyData(byte[] data);

  public final void translate(int dx, int dy) {
    this.x += dx;
    this.y += dy;
  }

  /**
   * Advances once every frameDelay calls: with frameDelay 3 the frame changes on the third, sixth
   * and later calls, and a delay of 0 or 1 advances on every call. A frameIndex already past the
   * sequence end forces an advance at once, and the index wraps to 0 after the last frame, so a
   * sequence of 4 goes 0, 1, 2, 3, 0.
   */
  public final void nextFrame() {
    frameTicks++;
    if (frameIndex >= sequences[sequenceIndex].length) {
      frameTicks = frameDelay;
    }
    if (frameTicks >= frameDelay) {
      frameTicks = 0;
      frameIndex++;
      frameIndex = frameIndex >= sequences[sequenceIndex].length ? 0 : frameIndex;
    }
  }

  /**
   * Unlike setSequenceIndex and selectPose, this restarts the animation at frame 0 with a fresh
   * tick count, but it does not update column and row.
   */
  public final void setSequence(int index) {
    this.sequenceIndex = index;
    this.frameIndex = 0;
    this.frameTicks = 0;
  }

  /**
   * True on the final frame or beyond; for an empty sequence, length minus 1 is -1, so it is
   * always true.
   */
  public final boolean isLastFrame() {
    return this.frameIndex >= sequences[sequenceIndex].length - 1;
  }

  // Sequences 0..15 form a grid of four columns (facing) by rows 4..7 (pose).
  public final void setSequenceIndex(int seqIdx) {
    this.sequenceIndex = seqIdx;
    switch (sequenceIndex) {
      case 0:
        column = 0;
        row = 4;
        break;
      case 1:
        column = 1;
        row = 4;
        break;
      case 2:
        column = 2;
        row = 4;
        break;
      case 3:
        column = 3;
        row = 4;
        break;
      case 4:
        column = 0;
        row = 5;
        break;
      case 5:
        column = 1;
        row = 5;
        break;
      case 6:
        column = 2;
        row = 5;
        break;
      case 7:
        column = 3;
        row = 5;
        break;
      case 8:
        column = 0;
        row = 6;
        break;
      case 9:
        column = 1;
        row = 6;
        break;
      case 10:
        column = 2;
        row = 6;
        break;
      case 11:
        column = 3;
        row = 6;
        break;
      case 12:
        column = 0;
        row = 7;
        break;
      case 13:
        column = 1;
        row = 7;
        break;
      case 14:
        column = 2;
        row = 7;
        break;
      case 15:
        column = 3;
        row = 7;
        break;
    }
  }

  /**
   * rowHint is not read: the pose is always row 4 in the current column, so with column 2 this
   * selects sequence 2.
   */
  public final void faceForward(int rowHint) {
    selectPose(4, column);
  }

  /**
   * Inverse of setSequenceIndex: the chosen sequence is (rowHint - 4) * 4 + colHint, so row 6,
   * column 2 gives 10. Hints outside rows 4 to 7 or columns 0 to 3 change nothing, and frameIndex
   * is kept.
   */
  public final void selectPose(int rowHint, int colHint) {
    switch (colHint) {
      case 0:
        switch (rowHint) {
          case 4:
            setSequenceIndex(0);
            break;
          case 5:
            setSequenceIndex(4);
            break;
          case 6:
            setSequenceIndex(8);
            break;
          case 7:
            setSequenceIndex(12);
            break;
        }
        break;
      case 1:
        switch (rowHint) {
          case 4:
            setSequenceIndex(1);
            break;
          case 5:
            setSequenceIndex(5);
            break;
          case 6:
            setSequenceIndex(9);
            break;
          case 7:
            setSequenceIndex(13);
            break;
        }
        break;
      case 2:
        switch (rowHint) {
          case 4:
            setSequenceIndex(2);
            break;
          case 5:
            setSequenceIndex(6);
            break;
          case 6:
            setSequenceIndex(10);
            break;
          case 7:
            setSequenceIndex(14);
            break;
        }
        break;
      case 3:
        switch (rowHint) {
          case 4:
            setSequenceIndex(3);
            break;
          case 5:
            setSequenceIndex(7);
            break;
          case 6:
            setSequenceIndex(11);
            break;
          case 7:
            setSequenceIndex(15);
            break;
        }
        break;
    }
  }

  /**
   * Builds a new sprite of the subclass named by the archetype's kind and passes it the same image
   * and the same three array references, so these sprites share them; no position or flags are
   * passed. Any kind other than 2, 4, 8, 16, 32 or 64, including 0, gives a MenuLoader.
   */
  public static AnimatedSprite createSprite(AnimatedSprite archetype) {
    switch (archetype.kind) {
      case 2:
        return new PlainSprite(archetype.image, archetype.partData, archetype.frames, archetype.sequences);
      case 4:
        return new ChaserSprite(archetype.image, archetype.partData, archetype.frames, archetype.sequences);
      case 8:
        return new IdleSprite(archetype.image, archetype.partData, archetype.frames, archetype.sequences);
      case 16:
        return new MovingActor(archetype.image, archetype.partData, archetype.frames, archetype.sequences);
      case 32:
        return new Walker(archetype.image, archetype.partData, archetype.frames, archetype.sequences);
      case 64:
        return new Gate(archetype.image, archetype.partData, archetype.frames, archetype.sequences);
      default:
        return new MenuLoader(archetype.image, archetype.partData, archetype.frames, archetype.sequences);
    }
  }

  /**
   * The argument means visible, so it is stored inverted.
   */
  public final void setHidden(boolean vis) {
    this.hidden = !vis;
  }

  // Tests this sprite's bounds, shifted by (bx, by), against the other sprite's box.
  public final boolean collidesWith(int bx, int by, AnimatedSprite other) {
    // The other sprite's hit box runs from hitLeft to hitRight across and from hitTop down to
    // its y itself.
    return this.boundTop + by < 0 + other.y &&
        this.boundBottom + by > other.hitTop + other.y &&
        this.boundLeft + bx < other.hitRight + other.x &&
        this.boundRight + bx > other.hitLeft + other.x;
  }

  public abstract void onUpdate();

  public abstract void onTick();

  // Draws the current frame relative to the scene camera.
  public void paintWithOffset(Graphics g) {
    // Frame numbers are read unsigned. Each part is placed at the sprite position plus its frame
    // offset, then moved into camera space.
    currentFrame = sequences[sequenceIndex][frameIndex] & 0xFF;
    for (int i = 0; i < frames[currentFrame].length; i++) {
      partIndex = frames[currentFrame][i][0];
      partFlags = frames[currentFrame][i][1];
      drawX = (this.x + frames[currentFrame][i][2]) - GameScene.cameraX;
      drawY = (this.y + frames[currentFrame][i][3]) - GameScene.cameraY;
      // Transforms above 3 swap the part's width and height.
      if (partFlags > 3) {
        // For transforms above 3, the point moves left by entry 0 read unsigned, and bit 2 adds it
        // back as a signed byte. With entry 0 of 10, flags 4 gives -10 and flags 6 gives 0. Bit 1
        // moves the point up by entry 1.
        drawX -= partData[partIndex][0] & 0xFF;
        if ((partFlags & 2) != 0) {
          drawX += partData[partIndex][0];
        }
        if ((partFlags & 1) != 0) {
          drawY -= partData[partIndex][1];
        }
      } else {
        // For transforms 0 to 3, bit 1 moves left by entry 1 and bit 2 moves up by entry 0, so
        // flags 3 does both.
        if ((partFlags & 1) != 0) {
          drawX -= partData[partIndex][1];
        }
        if ((partFlags & 2) != 0) {
          drawY -= partData[partIndex][0];
        }
      }
      // Source x, source y, entries 1 and 0, the transform and the adjusted point are passed on in
      // that order.
      ScreenDraw.drawRegion(g, image, partData[partIndex][2] & 0xFF, partData[partIndex][3] & 0xFF,
          partData[partIndex][1] & 0xFF, partData[partIndex][0] & 0xFF, partFlags, drawX, drawY);
    }
  }

  // Draws the current frame at screen coordinates, unless hidden.
  public final void paint(Graphics g) {
    if (hidden) {
      return;
    }
    // Same placement as paintWithOffset but with no camera shift, so x and y are already screen
    // coordinates.
    currentFrame = sequences[sequenceIndex][frameIndex] & 0xFF;
    for (int i = 0; i < frames[currentFrame].length; i++) {
      partFlags = frames[currentFrame][i][1];
      partIndex = frames[currentFrame][i][0];
      drawX = x + frames[currentFrame][i][2];
      drawY = y + frames[currentFrame][i][3];
      if (partFlags > 3) {
        drawX -= partData[partIndex][0] & 0xFF;
        if ((partFlags & 2) != 0) {
          drawX += partData[partIndex][0];
        }
        if ((partFlags & 1) != 0) {
          drawY -= partData[partIndex][1];
        }
      } else {
        if ((partFlags & 1) != 0) {
          drawX -= partData[partIndex][1];
        }
        if ((partFlags & 2) != 0) {
          drawY -= partData[partIndex][0];
        }
      }
      ScreenDraw.drawRegion(g, image, partData[partIndex][2] & 0xFF, partData[partIndex][3] & 0xFF,
          partData[partIndex][1] & 0xFF, partData[partIndex][0] & 0xFF, partFlags, drawX, drawY);
    }
  }

  /**
   * Moves the sprite and records the start point of the next eased move.
   */
  public final void resetPosition(int px, int py) {
    this.x = px;
    this.startX = px;
    this.y = py;
    this.startY = py;
  }

  // Mode 1: vertical only, 2: horizontal only, 3: both axes.
  public final void setTarget(int tx, int ty) {
    this.targetX = tx;
    this.targetY = ty;
    // Deltas are absolute distances from the start point; for example, start (10, 50) and target
    // (10, 30) give deltaX 0 and deltaY 20, so mode 1.
    this.deltaX = Math.abs(this.targetX - this.startX);
    this.deltaY = Math.abs(this.targetY - this.startY);
    // When both deltas are zero moveMode keeps its previous value; a kept mode 3 then divides by
    // at least 1 and ends at once.
    if (deltaX == 0 && deltaY != 0) {
      this.moveMode = 1;
    } else if (deltaX != 0 && deltaY == 0) {
      this.moveMode = 2;
    } else if (deltaX != 0 && deltaY != 0) {
      this.moveMode = 3;
    }
  }

  // Accelerated move towards the target; in mode 3 dir 0 moves left, otherwise right.
  public final void stepMove(int dir) {
    // elapsed rises before use, so the first step already moves: with acceleration 2 the offset is
    // 1, then 4, then 9. Each axis is clamped at its target by Math.max or Math.min, so it never
    // passes it.
    elapsed++;
    if (dir == 0) {
      switch (moveMode) {
        case 1:
          offsetDY = (acceleration * elapsed * elapsed) / 2;
          if (startY > targetY) {
            y = Math.max(targetY, startY - offsetDY);
          } else if (startY < targetY) {
            y = Math.min(targetY, startY + offsetDY);
          }
          break;
        case 2:
          offsetDX = (acceleration * elapsed * elapsed) / 2;
          if (startX > targetX) {
            x = Math.max(targetX, startX - offsetDX);
          } else if (startX < targetX) {
            x = Math.min(targetX, startX + offsetDX);
          }
          break;
        case 3:
          offsetDX = (elapsed * elapsed * acceleration) / 2;
          // x heads left here wherever the target lies; with the target right of the start,
          // Math.max returns targetX on the first step.
          x = Math.max(targetX, startX - offsetDX);
          // The vertical acceleration is scaled by deltaY / deltaX with integer division: deltaX
          // 40, deltaY 20 and acceleration 4 give a scale of 2, so y moves e squared while x moves
          // 2 e squared. When deltaY times acceleration is below deltaX, the scale is 0 and y
          // stays put.
          offsetDY = (elapsed * elapsed * (deltaY * acceleration / Math.max(deltaX, 1))) / 2;
          if (startY > targetY) {
            y = Math.max(targetY, startY - offsetDY);
          } else if (startY < targetY) {
            y = Math.min(targetY, startY + offsetDY);
          }
          break;
      }
    } else {
      // Modes 1 and 2 match the dir 0 branch; only mode 3 differs, moving x to the right.
      switch (moveMode) {
        case 1:
          offsetDY = (acceleration * elapsed * elapsed) / 2;
          if (startY > targetY) {
            y = Math.max(targetY, startY - offsetDY);
          } else if (startY < targetY) {
            y = Math.min(targetY, startY + offsetDY);
          }
          break;
        case 2:
          offsetDX = (acceleration * elapsed * elapsed) / 2;
          if (startX > targetX) {
            x = Math.max(targetX, startX - offsetDX);
          } else if (startX < targetX) {
            x = Math.min(targetX, startX + offsetDX);
          }
          break;
        case 3:
          offsetDX = (elapsed * elapsed * acceleration) / 2;
          x = Math.min(targetX, startX + offsetDX);
          offsetDY = (elapsed * elapsed * (deltaY * acceleration / Math.max(deltaX, 1))) / 2;
          if (startY > targetY) {
            y = Math.max(targetY, startY - offsetDY);
          } else if (startY < targetY) {
            y = Math.min(targetY, startY + offsetDY);
          }
          break;
      }
    }
  }

  /**
   * Reports arrival on the axis of the current mode and clears elapsed only then, so the next move
   * starts from rest. Calling stepMove again before this returns true keeps accelerating from the
   * old count.
   */
  public final boolean isMoveDone() {
    switch (moveMode) {
      case 1:
        if (startY > targetY) {
          if (y <= targetY) {
            elapsed = 0;
            return true;
          }
        } else if (startY < targetY) {
          if (y >= targetY) {
            elapsed = 0;
            return true;
          }
        }
        break;
      case 2:
        if (startX > targetX) {
          if (x <= targetX) {
            elapsed = 0;
            return true;
          }
        } else if (startX < targetX) {
          if (x >= targetX) {
            elapsed = 0;
            return true;
          }
        }
        break;
      case 3:
        // Mode 3 ends when either axis reaches its target, so the other axis can stop short; with
        // a vertical scale of 0 the move ends as soon as x arrives.
        if (x == targetX || y == targetY) {
          elapsed = 0;
          return true;
        }
        break;
    }
    // Mode 0, or a start that already equals the target in mode 1 or 2, falls through to false.
    return false;
  }
}
