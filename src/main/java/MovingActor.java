/*
 * Moves one squad member across a tile map. resolveMovement steps it along the heading held in
 * column, backs it out of blocking tiles and solid sprites, and, if anything stopped it, probes
 * sideways so it can slide round corners. checkTileCollision reads the TileMap cells under the hit
 * box: some values are full or partial walls, and values 9 to 17 are script triggers.
 * checkEntityHit scans the scene's visible sprites. needsRecheck is shared by the step and the
 * slide, and it is cleared at the end of each resolveMovement call, so each call runs the forward
 * step before any probe.
 */
import javax.microedition.lcdui.Image;

public final class MovingActor extends AnimatedSprite {
    /**
     * Slot this actor occupies in Squad.units.
     */
    private byte unitSlot;
    /**
     * Exclusive upper bound, in pixels, on the sideways probe offset used by resolveMovement.
     */
    private short searchRange = 20;
    private byte state = 0;
    /**
     * Last sprite found by checkEntityHit; resolveMovement reads it right after a hit to stop the
     * actor flush against that sprite's edge.
     */
    private AnimatedSprite hitTarget;
    public AnimatedSprite partner;
    public AnimatedSprite secondary;
    /**
     * Set when the forward step was pushed back. It starts the sideways slide and tells
     * checkTileCollision that the calls are probes, so trigger tiles do not fire during them.
     */
    private boolean needsRecheck = false;
    /**
     * True after a resolveMovement call in which a map tile, not a sprite, blocked the step; it is
     * reset at the start of each call.
     */
    public boolean hitWall = false;

    public MovingActor(Image image, byte[][] partData, byte[][][] frames, byte[][] sequences) {
        super(image, partData, frames, sequences);
        // Kind 16 is not one of the kinds checkEntityHit treats as solid, so actors of this class
        // never block one another.
        this.kind = 16;
        this.state = 0;
        this.frameDelay = 3;
    }

    /**
     * Sets up the actor from its spawn record. data[2] fixes both its script id and its slot in
     * Squad.units at -data[2] - 2, so data[2] must be negative enough to give a valid index.
     */
    public final void applyData(byte[] data) {
        // Both values come from data[2]; for example, data[2] = -3 gives slot -(-3) - 2 = 1.
        this.scriptId = data[2];
        this.unitSlot = (byte)(-data[2] - 2);
        // In the box values, bound* set where resolveMovement stops the actor against a sprite,
        // and hit* span the box that checkTileCollision tests, all relative to x and y.
        this.stepSize = 4;
        this.boundBottom = 1;
        this.boundLeft = -5;
        this.boundRight = 5;
        this.boundTop = -6;
        this.slideStepX = 6;
        this.slideStepY = 6;
        this.offsetX = 0;
        this.hitLeft = -3;
        this.hitRight = 3;
        this.hitTop = -6;
        this.areaBottom = 0;
        this.areaLeft = -10;
        this.areaRight = 10;
        this.areaTop = -35;
        this.kind = 16;
        // A later actor built with the same data[2] replaces any earlier one in this slot.
        Squad.units[this.unitSlot] = this;
    }

    /**
     * Step size depends on squad mode: 8 in the heavy tank, 6 in formation and 4 otherwise. The box
     * values are set again here to match applyData.
     */
    public final void updateSpeed() {
        // heavyTank is checked before formationMode, so when both flags are set the step is 8.
        if(!Squad.formationMode && !Squad.heavyTank) {
            this.stepSize = 4;
        } else if(Squad.heavyTank) {
            this.stepSize = 8;
        } else {
            this.stepSize = 6;
        }

        this.boundBottom = 1;
        this.boundLeft = -5;
        this.boundRight = 5;
        this.boundTop = -6;
        this.slideStepX = 6;
        this.slideStepY = 6;
        this.offsetX = 0;
        this.hitLeft = -3;
        this.hitRight = 3;
        this.hitTop = -6;
    }

    public final void onUpdate() {
    }

    /**
     * Only advances the animation; position changes happen in resolveMovement.
     */
    public final void onTick() {
        this.nextFrame();
    }

    /**
     * Tests the actor placed at (x, y) against each non-hidden visible sprite of kind 2, 8 or 32,
     * in visibleIndices order. The first match is stored in hitTarget and ends the scan, and
     * sprites of other kinds never block.
     */
    private boolean checkEntityHit(int x, int y) {
        GameScene scene = GameScene.getInstance();
        Assets assets = Assets.getInstance();

        int i;
        for(i = 0; i < scene.visibleCount; ++i) {
            if(!assets.sprites[scene.visibleIndices[i]].hidden) {
                switch(assets.sprites[scene.visibleIndices[i]].kind) {
                    case 2:
                    case 8:
                    case 32:
                        if(this.collidesWith(x, y, assets.sprites[scene.visibleIndices[i]])) {
                            this.hitTarget = assets.sprites[scene.visibleIndices[i]];
                            return true;
                        }
                    default:
                }
            }
        }

        return false;
    }

    private boolean isBlocked(int x, int y) {
        // The sprite check runs only when no tile blocks, so hitTarget is left unchanged on a tile
        // hit.
        return this.checkTileCollision(x, y) || this.checkEntityHit(x, y);
    }

    private boolean checkTileCollision(int x, int y) {
        // The horizontal span uses hitLeft and hitRight, and the vertical span uses hitTop
        // to y; with the values set in applyData that is x..x+3 and y-6..y.
        int left = x + this.hitLeft >> 4;
        // Edges in pixels are shifted right by 4 to get 16-pixel tile indices; for example x = 37
        // with hitLeft -3 gives 34 >> 4 = column 2.
        int right = x + this.hitRight >> 4;
        int top = y + this.hitTop >> 4;
        int bottom = y >> 4;

        for(int px = left; px <= right; ++px) {
            for(int py = top; py <= bottom; ++py) {
                byte flag = TileMap.getInstance().getTileAt(px, py);
                // Values 0 and -2 block wherever they touch the box. Values 1 to 8 block only when
                // the box crosses a given edge of the cell, so the actor can overlap the rest of
                // that cell.
                switch(flag) {
                    case -2:
                    case 0:
                        return true;
                    // Values 5 to 8 each join two single-edge tests: 5 uses top and left, 6 left
                    // and bottom, 7 bottom and right, and 8 right and top.
                    case 5:
                        if(x + this.hitLeft < px << 4 || y + this.hitTop < py << 4) {
                            return true;
                        }
                        break;
                    case 6:
                        if(x + this.hitLeft < px << 4 || y > py + 1 << 4) {
                            return true;
                        }
                        break;
                    case 7:
                        if(y > py + 1 << 4 || x + this.hitRight > px + 1 << 4) {
                            return true;
                        }
                        break;
                    case 8:
                        if(x + this.hitRight > px + 1 << 4 || y + this.hitTop < py << 4) {
                            return true;
                        }
                        break;
                    // Values 9 to 17 do not block. Entered by the step itself (not by a sideways
                    // probe), they push the actor back one step against its direction, face it
                    // forward, clear the keys and pass the value to the script.
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        if (this.needsRecheck) {
                            break;
                        }
                        // The push is opposite to the step in resolveMovement: column 0 stepped
                        // up, so this moves down by stepSize.
                        switch(this.column) {
                            case 0:
                                this.translate(0, this.stepSize);
                                break;
                            case 1:
                                this.translate(0, -this.stepSize);
                                break;
                            case 2:
                                this.translate(this.stepSize, 0);
                                break;
                            case 3:
                                this.translate(-this.stepSize, 0);
                        }

                        this.faceForward(4);
                        GameCanvas.keyState = 0;
                        ScriptRunner.getInstance().jumpOnChoice(flag);
                        // This break leaves only the switch, so the remaining cells are still
                        // tested and can still report a wall.
                        break;
                    // For single-edge cells, 1 blocks above the cell's top, 2 past its left edge,
                    // 3 below its bottom and 4 past its right edge. With py = 3 the top edge is
                    // 48, so y = 52 and hitTop -6 give 46 < 48, which blocks.
                    case 1:
                        if(y + this.hitTop < py << 4) {
                            return true;
                        }
                        break;
                    case 2:
                        if(x + this.hitLeft < px << 4) {
                            return true;
                        }
                        break;
                    case 3:
                        if(y > py + 1 << 4) {
                            return true;
                        }
                        break;
                    case 4:
                        if(x + this.hitRight > px + 1 << 4) {
                            return true;
                        }
                }
            }
        }

        // No cell under the box blocked.
        return false;
    }

    /**
     * Takes one step of stepSize pixels along the heading, then pulls back out of any wall or solid
     * sprite. If either check moved the actor, it looks sideways for an opening so it can slide
     * round corners.
     */
    public final void resolveMovement() {
        // Reset on each call so that hitWall describes only this step.
        this.hitWall = false;
        // Going by the sign of each translate, column holds the heading: 0 is up, 1 down, 2 left
        // and 3 right.
        switch (this.column) {
            case 0:
                this.translate(0, -this.stepSize);
                if (this.checkTileCollision(x, y)) {
                    // Snaps the box top down to the next tile boundary. With y = 50 and hitTop -6,
                    // (44 + 16) % 16 = 12, so the actor moves 4 to y = 54 and its top sits at 48.
                    // The added 16 keeps the remainder non-negative near the top of the map.
                    this.translate(0, 16 - (this.hitTop + y + 16) % 16);
                    this.needsRecheck = true;
                    hitWall = true;
                }
                // The sprite check runs at the position already corrected for tiles.
                if (this.checkEntityHit(this.x, this.y)) {
                    // The new y is hitTarget.y - boundTop, so a target at y 100 leaves the actor
                    // at y 106.
                    this.translate(0, this.hitTarget.y - this.y - this.boundTop);
                    this.needsRecheck = true;
                }
                break;
            case 1:
                this.translate(0, this.stepSize);
                if (this.checkTileCollision(x, y)) {
                    // Moves back to the last pixel row of the current tile: y = 70 gives -(70 %
                    // 16) - 1 = -7, so y becomes 63.
                    this.translate(0, -this.y % 16 - 1);
                    this.needsRecheck = true;
                    hitWall = true;
                }
                if (this.checkEntityHit(this.x, this.y)) {
                    // The new y is the target's y plus its hitTop minus boundBottom, which is just
                    // above the top of the target's box.
                    this.translate(0, this.hitTarget.y + this.hitTarget.hitTop - this.y - this.boundBottom);
                    this.needsRecheck = true;
                }
                break;
            case 2:
                this.translate(-this.stepSize, 0);
                if (this.checkTileCollision(x, y)) {
                    // With x = 37 and hitLeft -3, (34 + 16) % 16 = 2, so the actor moves 14 to x =
                    // 51 and its left edge lands on 48.
                    this.translate(16 - (this.x + this.hitLeft + 16) % 16, 0);
                    this.needsRecheck = true;
                    hitWall = true;
                }
                if (this.checkEntityHit(this.x, this.y)) {
                    // The new x is the target's x plus its hitRight minus boundLeft, which puts
                    // the actor just right of the target.
                    this.translate(this.hitTarget.x + this.hitTarget.hitRight - this.x - this.boundLeft, 0);
                    this.needsRecheck = true;
                }
                break;
            case 3:
                this.translate(this.stepSize, 0);
                if (this.checkTileCollision(x, y)) {
                    // With x = 40 and hitRight 3, -(43 % 16) - 1 = -12, so x becomes 28 and the
                    // right edge 31 is the last pixel of the previous tile.
                    this.translate(-(this.x + this.hitRight) % 16 - 1, 0);
                    this.needsRecheck = true;
                    hitWall = true;
                }
                if (this.checkEntityHit(this.x, this.y)) {
                    // The new x is the target's x plus its hitLeft minus boundRight, which puts
                    // the actor just left of the target.
                    this.translate(this.hitTarget.x + this.hitTarget.hitLeft - this.x - this.boundRight, 0);
                    this.needsRecheck = true;
                }
                break;
            default:
                // no movement or unexpected direction
                break;
        }

        // Probes offsets i = 0, 6, 12, ... to either side. If the spot beside the actor is free
        // and one step ahead is free, it shifts toward that gap by at most stepSize pixels, then
        // stops. A side is dropped once its first probe is blocked.
        if (needsRecheck) {
            // Slide sideways around a corner when the way ahead is blocked
            boolean tryLeft = true;
            boolean tryRight = true;
            switch (this.column) {
                case 0:
                    // When stepping up, the left probe tests x + i and the right probe tests x -
                    // i. A side is open when the box fits at that offset and also fits one
                    // stepSize further up.
                    for (int i = 0; i < this.searchRange; i += this.slideStepX) {
                        if (tryLeft) {
                            if (this.isBlocked(this.x + i, this.y)) {
                                tryLeft = false;
                            } else if (!this.isBlocked(this.x + i, this.y - this.stepSize)) {
                                // The shift is capped at stepSize, so if the first open offset is
                                // 12 and stepSize is 4, the actor moves only 4 and eases toward
                                // the gap over several calls.
                                this.translate(i > this.stepSize ? this.stepSize : i, 0);
                                break;
                            }
                        }
                        if (tryRight) {
                            if (this.isBlocked(this.x - i, this.y)) {
                                tryRight = false;
                            } else if (!this.isBlocked(this.x - i, this.y - this.stepSize)) {
                                this.translate(i > this.stepSize ? -this.stepSize : -i, 0);
                                break;
                            }
                        }
                        // After the last regular step this jumps i to searchRange - slideStepX - 1.
                        // For searchRange 20 and step 6, the probes are 0, 6, 12 and then 19
                        // instead of stopping at 18, so the far edge of the range is still tested.
                        if (i > this.searchRange - this.slideStepX - 1 && i < this.searchRange - 1) {
                            i = this.searchRange - this.slideStepX - 1;
                        }
                    }
                    break;
                case 1:
                    // Same probe as the up case, but it tests one stepSize further down.
                    for (int i = 0; i < this.searchRange; i += this.slideStepX) {
                        if (tryLeft) {
                            if (this.isBlocked(this.x + i, this.y)) {
                                tryLeft = false;
                            } else if (!this.isBlocked(this.x + i, this.y + this.stepSize)) {
                                this.translate(i > this.stepSize ? this.stepSize : i, 0);
                                break;
                            }
                        }
                        if (tryRight) {
                            if (this.isBlocked(this.x - i, this.y)) {
                                tryRight = false;
                            } else if (!this.isBlocked(this.x - i, this.y + this.stepSize)) {
                                this.translate(i > this.stepSize ? -this.stepSize : -i, 0);
                                break;
                            }
                        }
                        if (i > this.searchRange - this.slideStepX - 1 && i < this.searchRange - 1) {
                            i = this.searchRange - this.slideStepX - 1;
                        }
                    }
                    break;
                case 2:
                    // Left and right steps slide vertically instead, stepping by slideStepY and
                    // testing the spot one stepSize further along x.
                    for (int i = 0; i < this.searchRange; i += this.slideStepY) {
                        if (tryLeft) {
                            if (this.isBlocked(this.x, this.y + i)) {
                                tryLeft = false;
                            } else if (!this.isBlocked(this.x - this.stepSize, this.y + i)) {
                                this.translate(0, i > this.stepSize ? this.stepSize : i);
                                break;
                            }
                        }
                        if (tryRight) {
                            if (this.isBlocked(this.x, this.y - i)) {
                                tryRight = false;
                            } else if (!this.isBlocked(this.x - this.stepSize, this.y - i)) {
                                this.translate(0, i > this.stepSize ? -this.stepSize : -i);
                                break;
                            }
                        }
                        if (i > this.searchRange - this.slideStepY - 1 && i < this.searchRange - 1) {
                            i = this.searchRange - this.slideStepY - 1;
                        }
                    }
                    break;
                case 3:
                    // Same vertical probe as the left case, but it tests one stepSize further to
                    // the right.
                    for (int i = 0; i < this.searchRange; i += this.slideStepY) {
                        if (tryLeft) {
                            if (this.isBlocked(this.x, this.y + i)) {
                                tryLeft = false;
                            } else if (!this.isBlocked(this.x + this.stepSize, this.y + i)) {
                                this.translate(0, i > this.stepSize ? this.stepSize : i);
                                break;
                            }
                        }
                        if (tryRight) {
                            if (this.isBlocked(this.x, this.y - i)) {
                                tryRight = false;
                            } else if (!this.isBlocked(this.x + this.stepSize, this.y - i)) {
                                this.translate(0, i > this.stepSize ? -this.stepSize : -i);
                                break;
                            }
                        }
                        if (i > this.searchRange - this.slideStepY - 1 && i < this.searchRange - 1) {
                            i = this.searchRange - this.slideStepY - 1;
                        }
                    }
                    break;
            }
            // Cleared here so the forward tile check on the next call can fire trigger tiles
            // again.
            this.needsRecheck = false;
        }
    }
}
