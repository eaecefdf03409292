/**
 * Runs one enemy. loadStats fills health, attack, armor and a per-type label, size and sense
 * range. Each tick, update commits any pending state and pose, runs the animation and movement for
 * the monster's family (entityType / 10, 0 to 4), and works out where to draw it. move tests the
 * way ahead against the map and other actors, then snaps or slides the position and recomputes the
 * screen anchor. draw reads those positions, so it follows update. takeDamage lowers hp and, at
 * zero, pays the player. All instances share one GameWorld and static per-family image, clip and
 * frame tables.
 */
public final class Monster extends Actor {
  static GameWorld world;
  /**
   * Row of the family's frames and frameOffsets tables shown this tick; update picks it, and move
   * and draw read it.
   */
  byte animFrameIndex;
  /**
   * Draw calls left for which the health bar is shown; takeDamage sets it to 5 and draw counts it
   * down.
   */
  byte hudTimer;
  /**
   * Each of these tables has one slot per family, entityType / 10, so a family above 4 indexes
   * past the end.
   */
  static byte[] imageIds = new byte[5];
  /**
   * Per family, each row is a clip rectangle x, y, width, height, read as unsigned bytes when
   * drawing.
   */
  static byte[][][] clipRects = new byte[5][][];
  /**
   * Per family, each row is one frame made of five-byte parts: clip row, x, y, x for facings 0 and
   * 3, and a flip flag.
   */
  static byte[][][] frames = new byte[5][][];
  static byte[][][] frameOffsets = new byte[5][][];

  /**
   * Only the first monster built sets the shared world; a GameWorld passed to any later
   * constructor is ignored.
   */
  public Monster(GameWorld gameWorld) {
    if (world == null) {
      world = gameWorld;
    }

  }

  public void drawHud() {
    // Background bar, 50 by 5, placed 51 pixels in from the right edge of the view at its top; the
    // fill is drawn over it with the same anchor.
    SpriteRenderer.addFilledShape((byte)1, LevelScreen.cameraX + LevelScreen.viewWidth - 51, LevelScreen.cameraY, 50, 5, true, 20, 16711680, GameCanvas.packSprite(5000, 5000, 0, 0));
    // The fill is scaled to the 50-pixel bar. For example, hp 30 of 100 gives 15 pixels.
    // maxHp must be nonzero.
    SpriteRenderer.addFilledShape((byte)1, LevelScreen.cameraX + LevelScreen.viewWidth - 51, LevelScreen.cameraY, 50 * this.hp / this.maxHp, 5, true, 20, 16776960, GameCanvas.packSprite(5000, 5000, 0, 0));
    // The label is drawn at the right edge of the view, 6 pixels below the top of the bars.
    SpriteRenderer.addTextEntry((byte)4, this.label, LevelScreen.cameraX + LevelScreen.viewWidth, LevelScreen.cameraY + 6, 24, 786422, GameCanvas.packSprite(5000, 5000, 0, 0));
  }

  /**
   * The stats layout is x, y, type, max health, attack, armor, so at least six entries are
   * read. A monster starts in state 9 with full health, facing 2.
   */
  public void loadStats(short[] stats) {
    this.worldX = stats[0];
    this.worldY = stats[1];
    this.entityType = (byte)stats[2];
    this.maxHp = stats[3];
    this.attack = stats[4];
    this.armor = stats[5];
    this.hp = this.maxHp;
    this.state = 9;
    // With nextState equal to state and pose equal to facing, update has nothing to commit on the
    // first tick, so step stays 0.
    this.nextState = this.state;
    this.facing = 2;
    this.pose = this.facing;
    this.hudTimer = 0;
    this.step = 0;
    // Any type not listed keeps its previous label, size and senseRange.
    switch(this.entityType) {
      // width is both the look-ahead distance in move and the walk distance per tick in state 23;
      // radius and senseRange are not read in this class.
      case 0:
        this.label = "\u5730\u7cbe";
        this.width = 4;
        this.radius = 13;
        this.senseRange = 100;
        break;
      case 10:
        this.label = "\u517d\u4eba";
        this.width = 3;
        this.radius = 13;
        this.senseRange = 100;
        break;
      case 11:
        this.label = "\u54c0\u52a0\u601d";
        this.width = 3;
        this.radius = 13;
        this.senseRange = 300;
        break;
      case 20:
        this.label = "\u51a5\u706b";
        this.width = 3;
        this.radius = 13;
        this.senseRange = 100;
        break;
      case 30:
        this.label = "\u9b54\u50cf";
        this.width = 3;
        this.radius = 20;
        this.senseRange = 100;
        break;
      case 31:
        this.label = "\u5e2d\u7f57\u5fb7";
        this.width = 3;
        this.radius = 20;
        this.senseRange = 300;
        break;
      case 40:
        this.label = "\u6469\u62c9\u683c";
        this.width = 5;
        this.radius = 60;
        this.senseRange = 300;
    }

  }

  /**
   * This compares with the active state, so requesting the running state does not restart it. The
   * change waits in nextState until the next update.
   */
  public void setState(byte newState) {
    if (this.state != newState) {
      // step is zeroed here and again when update commits the state, so the new state's sequence
      // starts from its first entry.
      this.step = 0;
      this.nextState = newState;
    }

  }

  /**
   * Like setState, this only takes effect on the next update.
   */
  public void setFacing(byte newFacing) {
    this.pose = newFacing;
  }

  /**
   * Replaces the pending pose with nextFacing, dropping a turn requested by setFacing; move calls
   * it when the way ahead or the target is blocked.
   */
  public void resetFacing() {
    this.pose = this.nextFacing;
  }

  public void move(int dx, int dy) {
    LevelScreen screen = world.map;
    // Frame size and offsets are refreshed on every call, including the move(0, 0) of idle states,
    // so update's final position uses the current frame.
    this.loadFrameData(this.animFrameIndex);
    byte aheadX = 0;
    byte aheadY = 0;
    // The probe point lies width units ahead along the pose: 0 is -y, 1 is -x, 2 is +y, 3 is +x.
    // For width 3 and pose 2 it is (worldX, worldY + 3); any other pose probes the monster's own
    // spot.
    switch(this.pose) {
      case 0:
        aheadX = 0;
        aheadY = (byte)(-this.width);
        break;
      case 1:
        aheadX = (byte)(-this.width);
        aheadY = 0;
        break;
      case 2:
        aheadX = 0;
        aheadY = this.width;
        break;
      case 3:
        aheadX = this.width;
        aheadY = 0;
    }

    // Turn back when the tile ahead is blocked or occupied
    int aheadCol = world.differenceOf(this.worldX + aheadX, this.worldY + aheadY);
    int aheadRow = world.averageOf(this.worldX + aheadX, this.worldY + aheadY);
    if (!screen.isWalkable(aheadCol, aheadRow)) {
      this.resetFacing();
    } else if (world.overlaps(this.worldX + aheadX, this.worldY + aheadY, 0, 0, aheadX, aheadY)) {
      this.resetFacing();
    }

    int targetCol = world.differenceOf(this.worldX + dx, this.worldY + dy);
    int targetRow = world.averageOf(this.worldX + dx, this.worldY + dy);
    // Only the first nonzero component is snapped, tested in the order dx then dy, and the other
    // axis does not move at all on this tick.
    if (!screen.isWalkable(targetCol, targetRow)) {
      // Snap against the edge of the blocking tile
      if (dx < 0) {
        // Truncating division snaps to the tile edge. For example, worldX 25 with dx -7 gives 18 /
        // 10 * 10 + 11 = 21, just inside the next tile. Moving right, 25 + 7 gives 29.
        this.worldX = (this.worldX + dx) / 10 * 10 + 10 + 1;
      } else if (dx > 0) {
        this.worldX = (this.worldX + dx) / 10 * 10 - 1;
      } else if (dy < 0) {
        // Adding 5000 keeps the dividend positive so truncation rounds down for negative y. For
        // worldY -3 and dy -4, 4993 / 10 * 10 - 5000 + 11 gives 1. This holds while worldY + dy
        // stays above -5000.
        this.worldY = (this.worldY + dy + 5000) / 10 * 10 - 5000 + 10 + 1;
      } else if (dy > 0) {
        this.worldY = (this.worldY + dy + 5000) / 10 * 10 - 5000 - 1;
      }

      this.resetFacing();
    } else if (LevelScreen.collideRect(this.worldX + dx, this.worldY + dy, 0, 0, screen.platforms, dx, dy)) {
      this.worldX = LevelScreen.resultX;
      this.worldY = LevelScreen.resultY;
    } else {
      this.worldX += dx;
      this.worldY += dy;
    }

    // Pushing apart from the player runs after every move, including the zero moves of idle and
    // hit states.
    world.separateActors(this, world.player, (byte)dx, (byte)dy);
    // The screen anchor is offset per family; a family outside 0 to 4 keeps its previous screenX
    // and screenY.
    switch(this.entityType / 10) {
      case 0:
      case 1:
        this.screenX = world.differenceOf(this.worldX, this.worldY) - 9;
        this.screenY = world.averageOf(this.worldX, this.worldY) + 2;
        break;
      case 2:
        this.screenX = world.differenceOf(this.worldX, this.worldY) - 13;
        this.screenY = world.averageOf(this.worldX, this.worldY);
        break;
      case 3:
        this.screenX = world.differenceOf(this.worldX, this.worldY) - 9;
        this.screenY = world.averageOf(this.worldX, this.worldY) + 3;
        break;
      case 4:
        this.screenX = world.differenceOf(this.worldX, this.worldY) - 11;
        this.screenY = world.averageOf(this.worldX, this.worldY);
    }

  }

  /**
   * Each frameOffsets row is offsetX, offsetY, pivot, offsetZ. frame must
   * index an existing row.
   */
  public void loadFrameData(int frame) {
    // Frame size depends only on the family; a family outside 0 to 4 keeps the previous size.
    switch(this.entityType / 10) {
      case 0:
        this.frameWidth = 18;
        this.frameHeight = 36;
        break;
      case 1:
        this.frameWidth = 18;
        this.frameHeight = 42;
        break;
      case 2:
        this.frameWidth = 26;
        this.frameHeight = 39;
        break;
      case 3:
        this.frameWidth = 18;
        this.frameHeight = 46;
        break;
      case 4:
        this.frameWidth = 14;
        this.frameHeight = 31;
    }

    this.offsetX = frameOffsets[this.entityType / 10][frame][0];
    this.offsetY = frameOffsets[this.entityType / 10][frame][1];
    this.pivot = frameOffsets[this.entityType / 10][frame][2];
    this.offsetZ = frameOffsets[this.entityType / 10][frame][3];
  }

  public void update() {
    if (this.hp > 0) {
      // Pending state and pose from setState and setFacing are committed only here, at the start
      // of a tick, so requests made mid-tick take effect on the next one.
      if (this.nextState != this.state) {
        this.step = 0;
        this.state = this.nextState;
      }

      if (this.pose != this.facing) {
        this.facing = this.pose;
      }

      // Shake offsets start at zero each tick. Hit states and family 3's idle bob set them, and
      // the end of update adds the anchor and frame offset on top.
      this.screenOffsetX = 0;
      this.screenOffsetY = 0;
      world.layoutActor(this);
      animation:
      switch(this.entityType / 10) {
        case 0:
          world.handleCollision(this, world.player);
          switch(this.state) {
            case 9:
              switch(this.facing) {
                case 0:
                case 1:
                  // frameSequence is rebuilt each tick from facing without resetting step, so
                  // turning mid-loop switches the art at the same phase.
                  this.frameSequence = new byte[]{8, 8, 9, 9};
                  break;
                case 2:
                case 3:
                  this.frameSequence = new byte[]{0, 0, 1, 1};
              }

              // State 9 loops: step % 4 wraps the four-entry sequence.
              this.animFrameIndex = this.frameSequence[this.step % 4];
              this.move(0, 0);
              ++this.step;
              break;
            case 10:
              // State 10 lasts six ticks: frames 14 and 15 or 6 and 7, then frame 8 or 0 held four
              // ticks, after which setState(9) queues idle.
              switch(this.facing) {
                case 0:
                case 1:
                  this.frameSequence = new byte[]{14, 15, 8, 8, 8, 8};
                  break;
                case 2:
                case 3:
                  this.frameSequence = new byte[]{6, 7, 0, 0, 0, 0};
              }

              // State 10 plays once. It indexes by step directly and falls back to 9 when the
              // sequence runs out.
              this.animFrameIndex = this.frameSequence[this.step];
              this.move(0, 0);
              if (++this.step >= this.frameSequence.length) {
                this.setState((byte)9);
              }
              break;
            case 14:
              // State 14 is the hit reaction: a single facing-dependent frame, a 1-pixel sideways
              // shake on odd frame counts, and a return to idle after two ticks.
              this.animFrameIndex = (byte)(this.facing < 2 ? 17 : 16);
              this.move(0, 0);
              this.screenOffsetX = (byte)(GameMIDlet.frameCounter % 2 == 0 ? 0 : 1);
              this.screenOffsetY = 0;
              if (++this.step >= 2) {
                this.setState((byte)9);
              }
              break;
            case 23:
              // State 23 walks width units per tick toward the facing. For type 0, width 4, facing
              // 3 moves worldX by +4 each tick, and move may snap it or turn it back.
              byte stepX = 0;
              byte stepY = 0;
              switch(this.facing) {
                case 0:
                  this.frameSequence = new byte[]{10, 11, 12, 13};
                  stepX = 0;
                  stepY = (byte)(-this.width);
                  break;
                case 1:
                  this.frameSequence = new byte[]{10, 11, 12, 13};
                  stepX = (byte)(-this.width);
                  stepY = 0;
                  break;
                case 2:
                  this.frameSequence = new byte[]{2, 3, 4, 5};
                  stepX = 0;
                  stepY = this.width;
                  break;
                case 3:
                  this.frameSequence = new byte[]{2, 3, 4, 5};
                  stepX = this.width;
                  stepY = 0;
              }

              this.animFrameIndex = this.frameSequence[this.step % 4];
              this.move(stepX, stepY);
              ++this.step;
          }
          break;
        case 1:
          world.handleCollision(this, world.player);
          switch(this.state) {
            case 9:
              switch(this.facing) {
                case 0:
                case 1:
                  this.frameSequence = new byte[]{8, 8, 9, 9};
                  break;
                case 2:
                case 3:
                  this.frameSequence = new byte[]{0, 0, 1, 1};
              }

              this.animFrameIndex = this.frameSequence[this.step % 4];
              this.move(0, 0);
              ++this.step;
              break;
            case 10:
              switch(this.facing) {
                case 0:
                case 1:
                  // Each frame is held four ticks, so this sequence lasts twelve ticks.
                  this.frameSequence = new byte[]{12, 12, 12, 12, 13, 13, 13, 13, 6, 6, 6, 6};
                  break;
                case 2:
                case 3:
                  this.frameSequence = new byte[]{14, 14, 14, 14, 15, 15, 15, 15, 0, 0, 0, 0};
              }

              this.animFrameIndex = this.frameSequence[this.step];
              this.move(0, 0);
              if (++this.step >= this.frameSequence.length) {
                this.setState((byte)9);
              }
              break;
            case 14:
              this.animFrameIndex = (byte)(this.facing < 2 ? 17 : 16);
              this.move(0, 0);
              this.screenOffsetX = (byte)(GameMIDlet.frameCounter % 2 == 0 ? 0 : 1);
              this.screenOffsetY = 0;
              if (++this.step >= 2) {
                this.setState((byte)9);
              }
              break;
            case 23:
              byte stepX = 0;
              byte stepY = 0;
              switch(this.facing) {
                case 0:
                  // The walk cycle has eight entries, each held two ticks, hence step % 8.
                  this.frameSequence = new byte[]{8, 8, 10, 10, 9, 9, 11, 11};
                  stepX = 0;
                  stepY = (byte)(-this.width);
                  break;
                case 1:
                  this.frameSequence = new byte[]{8, 8, 10, 10, 9, 9, 11, 11};
                  stepX = (byte)(-this.width);
                  stepY = 0;
                  break;
                case 2:
                  this.frameSequence = new byte[]{2, 2, 4, 4, 5, 5, 3, 3};
                  stepX = 0;
                  stepY = this.width;
                  break;
                case 3:
                  this.frameSequence = new byte[]{2, 2, 4, 4, 5, 5, 3, 3};
                  stepX = this.width;
                  stepY = 0;
              }

              this.animFrameIndex = this.frameSequence[this.step % 8];
              this.move(stepX, stepY);
              ++this.step;
          }
          break;
        case 2:
          world.handleCollision(this, world.player);
          // Family 2 picks one three-frame sequence for all states, before the state switch.
          switch(this.facing) {
            case 0:
            case 1:
              this.frameSequence = new byte[]{3, 4, 5};
              break;
            case 2:
            case 3:
              this.frameSequence = new byte[]{0, 1, 2};
          }

          switch(this.state) {
            case 9:
              this.animFrameIndex = this.frameSequence[this.step % 3];
              this.move(0, 0);
              ++this.step;
              // break animation leaves the outer switch, skipping the state-10 code after this
              // inner switch; only state 10 reaches it, through its plain break.
              break animation;
            case 10:
              break;
            case 14:
              this.animFrameIndex = this.frameSequence[this.step % 3];
              this.move(0, 0);
              if (++this.step >= 2) {
                this.setState((byte)9);
              }
              break animation;
            case 23:
              byte stepX = 0;
              byte stepY = 0;
              switch(this.facing) {
                case 0:
                  stepX = 0;
                  stepY = (byte)(-this.width);
                  break;
                case 1:
                  stepX = (byte)(-this.width);
                  stepY = 0;
                  break;
                case 2:
                  stepX = 0;
                  stepY = this.width;
                  break;
                case 3:
                  stepX = this.width;
                  stepY = 0;
              }

              this.animFrameIndex = this.frameSequence[this.step % 3];
              this.move(stepX, stepY);
              ++this.step;
              break animation;
            // Any other state neither animates nor calls move, so the frame offsets from an
            // earlier tick stay in use.
            default:
              break animation;
          }

          // Action 10 steps through the shared sequence here
          this.animFrameIndex = this.frameSequence[this.step % 3];
          this.move(0, 0);
          // With a three-entry sequence, state 10 runs three ticks, so step % 3 here equals step.
          if (++this.step >= this.frameSequence.length) {
            this.setState((byte)9);
          }
          break;
        case 3:
          world.handleCollision(this, world.player);
          switch(this.state) {
            case 9:
              // Family 3 idles on one frame per facing side and bobs up one pixel for two of every
              // four frame counts: counts 0 and 1 give 0, 2 and 3 give -1.
              this.animFrameIndex = (byte)(this.facing < 2 ? 5 : 0);
              this.move(0, 0);
              this.screenOffsetX = 0;
              this.screenOffsetY = (byte)(GameMIDlet.frameCounter % 4 / 2 == 0 ? 0 : -1);
              ++this.step;
              break;
            case 10:
              switch(this.facing) {
                case 0:
                case 1:
                  this.frameSequence = new byte[]{6, 7, 8, 5};
                  break;
                case 2:
                case 3:
                  this.frameSequence = new byte[]{1, 2, 4, 3};
              }

              this.animFrameIndex = this.frameSequence[this.step];
              this.move(0, 0);
              if (++this.step >= this.frameSequence.length) {
                this.setState((byte)9);
              }
              break;
            case 14:
              this.animFrameIndex = (byte)(this.facing < 2 ? 5 : 0);
              this.move(0, 0);
              this.screenOffsetX = (byte)(GameMIDlet.frameCounter % 2 == 0 ? 0 : 1);
              this.screenOffsetY = 0;
              if (++this.step >= 2) {
                this.setState((byte)9);
              }
              break;
            case 23:
              byte stepX = 0;
              byte stepY = 0;
              switch(this.facing) {
                case 0:
                  stepX = 0;
                  stepY = (byte)(-this.width);
                  break;
                case 1:
                  stepX = (byte)(-this.width);
                  stepY = 0;
                  break;
                case 2:
                  stepX = 0;
                  stepY = this.width;
                  break;
                case 3:
                  stepX = this.width;
                  stepY = 0;
              }

              // Family 3 walks on its idle frame, with no cycle.
              this.animFrameIndex = (byte)(this.facing < 2 ? 5 : 0);
              this.move(stepX, stepY);
              ++this.step;
          }
          break;
        case 4:
          world.handleCollisionWide(this, world.player);
          switch(this.state) {
            case 9:
              switch(this.facing) {
                case 0:
                case 1:
                  this.frameSequence = new byte[]{2, 2, 3, 3};
                  break;
                case 2:
                case 3:
                  this.frameSequence = new byte[]{0, 0, 1, 1};
              }

              this.animFrameIndex = this.frameSequence[this.step % 4];
              this.move(0, 0);
              ++this.step;
              break;
            case 10:
              switch(this.facing) {
                case 0:
                case 1:
                  this.frameSequence = new byte[]{10, 10, 11, 11, 10, 10, 11, 11, 16, 17, 18, 19, 10, 10, 10};
                  break;
                case 2:
                case 3:
                  this.frameSequence = new byte[]{8, 8, 9, 9, 8, 8, 9, 9, 12, 13, 14, 15, 9, 9, 9};
              }

              this.animFrameIndex = this.frameSequence[this.step];
              this.move(0, 0);
              // The entry sits 24 to the left for facing 1 and 24 along +y for facing 2, otherwise
              // at the monster's own position; its size arguments are 5 and 24 for facings 0 and
              // 2, 24 and 5 for 1 and 3.
              if (++this.step >= this.frameSequence.length) {
                // step is tested after the increment, so 12 fires once, on the tick that shows
                // index 11.
                this.setState((byte)9);
              } else if (this.step == 12) {
                // Spawn the attack area in front of the monster
                world.addEntry(this.worldX + (this.facing == 1 ? -24 : 0), this.worldY + (this.facing == 2 ? 24 : 0), this.facing, 10, this.facing % 2 == 0 ? 5 : 24, this.facing % 2 == 0 ? 24 : 5, 0, 0, 3, world.effects);
              }
              break;
            case 14:
              // Family 4 uses fixed frames outside its tables of sequences: 5 or 4 when hit, 7 or
              // 6 when walking.
              this.animFrameIndex = (byte)(this.facing < 2 ? 5 : 4);
              this.move(0, 0);
              this.screenOffsetX = (byte)(GameMIDlet.frameCounter % 2 == 0 ? 0 : 1);
              this.screenOffsetY = 0;
              if (++this.step >= 2) {
                this.setState((byte)9);
              }
              break;
            case 23:
              byte stepX = 0;
              byte stepY = 0;
              switch(this.facing) {
                case 0:
                  stepX = 0;
                  stepY = (byte)(-this.width);
                  break;
                case 1:
                  stepX = (byte)(-this.width);
                  stepY = 0;
                  break;
                case 2:
                  stepX = 0;
                  stepY = this.width;
                  break;
                case 3:
                  stepX = this.width;
                  stepY = 0;
              }

              this.animFrameIndex = (byte)(this.facing < 2 ? 7 : 6);
              this.move(stepX, stepY);
              ++this.step;
          }
      }

      // The draw origin is anchor plus shake minus the frame offset; facings 0 and 3 subtract
      // offsetY instead of offsetX. For screenX 100, facing 2 and offsetX 7, screenOffsetX is 93
      // plus any shake.
      this.screenOffsetX += this.screenX + (this.facing != 3 && this.facing != 0 ? -this.offsetX : -this.offsetY);
      this.screenOffsetY += this.screenY + this.offsetZ;
    }
  }

  /**
   * The health bar draws even after death while hudTimer lasts; the shadow and body need hp above
   * zero.
   */
  public void draw() {
    if (this.hudTimer > 0) {
      this.drawHud();
      --this.hudTimer;
    }

    if (this.hp > 0) {
      // phase cycles 0 to 3 with the frame counter. In phases 0 and 1 the shadow is 18 wide; in 2
      // and 3 it is 16 wide and shifted 1 pixel right.
      byte phase = (byte)(GameMIDlet.frameCounter % 4);
      SpriteRenderer.addArcShape((byte)2, this.screenX + (phase / 2 == 0 ? 0 : 1), this.screenY, phase / 2 == 0 ? 18 : 16, 9, 0, 360, true, 36, 0, GameCanvas.packSprite(this.worldX, this.worldY, 0, 0));
      byte partX;
      byte partY;
      byte[] part;
      switch(this.entityType / 10) {
        case 3:
          // Family 3 adds a part taken from frame rows 9 to 12 by phase. It is nudged by shiftX
          // and shiftY, drawn 6 pixels higher, and its clip row is passed whole to addByteRegion.
          part = frames[this.entityType / 10][phase + 9];
          if (this.facing == 0 || this.facing == 3) {
            partX = part[3];
          } else {
            partX = part[1];
          }

          partY = part[2];
          byte[] shiftX = new byte[]{0, 0, 4, 0};
          byte[] shiftY = new byte[]{0, 1, 0, 1};
          long overlayKey = GameCanvas.packSprite(this.worldX, this.worldY, 0, 0);
          SpriteRenderer.addByteRegion(imageIds[this.entityType / 10], this.screenX + shiftX[phase] + partX, this.screenY + shiftY[phase] + partY - 6, clipRects[this.entityType / 10][part[0]], 36, part[4], overlayKey);
          break;
        case 4:
          // Family 4 in state 10 adds an effect strip. The row is 23 pixels tall, chosen by step
          // % 4.
          if (this.state == 10) {
            // The effect strip comes from image 50, is 40 pixels wide, and sits 10 left of and 9
            // below the anchor; the break only ends the switch, and the body below is still drawn.
            byte[] effectFrames = new byte[]{0, 1, 2, 1};
            SpriteRenderer.addImageRegion(50, this.screenX - 10, this.screenY + 9, 0, effectFrames[this.step % 4] * 23, 40, 23, 36, (byte)0, GameCanvas.packSprite(this.worldX, this.worldY, 0, 0));
            break;
          }
      }

      // The body uses screenOffsetX and screenOffsetY from update, while the shadow and extras
      // above use the bare anchor, so shake and frame offsets move only the body.
      byte[] frameParts = frames[this.entityType / 10][this.animFrameIndex];
      long spriteKey = GameCanvas.packSprite(this.worldX, this.worldY, 0, 0);

      // Each part is five bytes: clip index, x, y, mirrored x, flip flag
      for(int index = 0; index < frameParts.length; index += 5) {
        // Facings 0 and 3 use the part's mirrored x and the flip flag with its lowest bit toggled;
        // facings 1 and 2 use both as stored.
        byte flippedFlag = (byte)(frameParts[index + 4] ^ 1);
        if (this.facing == 0 || this.facing == 3) {
          partX = frameParts[index + 3];
        } else {
          partX = frameParts[index + 1];
        }

        partY = frameParts[index + 2];
        // Clip values are read as unsigned, so rectangle sizes above 127 keep their value.
        SpriteRenderer.addImageRegion(imageIds[this.entityType / 10], this.screenOffsetX + partX, this.screenOffsetY + partY, SpriteRenderer.unsignedByte(clipRects[this.entityType / 10][frameParts[index]][0]), SpriteRenderer.unsignedByte(clipRects[this.entityType / 10][frameParts[index]][1]), SpriteRenderer.unsignedByte(clipRects[this.entityType / 10][frameParts[index]][2]), SpriteRenderer.unsignedByte(clipRects[this.entityType / 10][frameParts[index]][3]), 36, this.facing != 0 && this.facing != 3 ? frameParts[index + 4] : flippedFlag, spriteKey);
      }

    }
  }

  /**
   * Every hit shows the HUD. Armor is subtracted, but at least 1 point is always dealt. For
   * example, damage 8 against armor 10 deals 1.
   */
  public void takeDamage(int damage, boolean critical) {
    this.hudTimer = 5;
    int dealt = Math.max(damage - this.armor, 1);
    this.hp -= dealt;
    // A monster at zero health or less stops animating and drawing its body, because both check
    // hp > 0.
    if (this.hp <= 0) {
      // Death plays animation type 6 at the monster and gives the player maxHp as both score and
      // gold.
      world.addAnimation(this.worldX, this.worldY, 6, 0, 0);
      world.player.addScore(this.maxHp);
      world.player.gold += this.maxHp;
      // Types 11 and 31 zero column 7 of every map actor row and advance the world's phase, then
      // return.
      if (this.entityType == 11 || this.entityType == 31) {
        for(int row = 0; row < world.map.actors.length; ++row) {
          world.map.actors[row][7] = 0;
        }

        world.advancePhase();
        return;
      }

      // Type 40 starts a scene fade-out and sets levelId to -1.
      if (this.entityType == 40) {
        GameCanvas.setState(GameCanvas.STATE_SCENE_FADE_OUT);
        world.levelId = -1;
      }
    } else {
      // A survivor gets animation type 5 at its position, a type 2 one carrying dealt placed 4
      // right of and 10 above its screen anchor, and the hit-reaction state 14.
      world.addAnimation(this.worldX, this.worldY, 5, 0, 0);
      world.addAnimation(this.screenX + 4, this.screenY - 10, 2, 0, dealt);
      this.setState((byte)14);
    }

  }
}
