/*
 * Drives one enemy sprite. It keeps a screen position that moveTo shifts against the camera, and a
 * world position derived from it. It moves by patrolling back and forth or around a rectangle.
 * setType picks the behaviour, configure gives the frame ranges, and setShotImage supplies the
 * projectile for shooting types. walk, recoil and trackTarget change position and facing, while
 * hitsTarget, maybeStartShooting and tryHit set the attacking, shooting and health state.
 * updateAnimation reads those flags to choose between hurt, attack, shooting and walk frames.
 */
import javax.microedition.lcdui.Image;

public final class Enemy extends TiledSprite
{
    /**
     * Frame ranges below are counted in the right-facing first half of the sheet; updateFrame maps
     * them to the left-facing half when the enemy faces left.
     */
    private int walkStart;
    private int walkLength;
    private int attackStart;
    private int attackLength;
    private int shootStart;
    private int shootLength;
    /**
     * First-half frame on which a melee attack lands; type 14 also lands on the frame after it.
     */
    private int attackHitFrame;
    /**
     * First-half frame on which types 15 to 17 launch their shot.
     */
    private int shootFrame;
    private int hurtStart;
    private int hurtLength;
    // the sheet holds one half of the frames per facing direction
    private int framesPerSide = getFrameCount() >> 1;
    /**
     * Camera position at the last moveTo or setScreenPos; moveTo shifts the sprite by the change
     * from it.
     */
    private int cameraX;
    private int cameraY;
    private int attackRange;
    private int shootRange;
    /**
     * Next frame of the running sequence; currentFrame is what is drawn, and the two differ while
     * a frame is held.
     */
    private int animFrame;
    /**
     * Tick counter shared by the walk cycle, the attack wind-up and the shot delay; shooting types
     * start it at shootDelay so their first wait is only a tick or two.
     */
    private int animTimer;
    /**
     * Ticks left before the sequence advances; reloaded from frameInterval for walk and attack or
     * shootInterval for shooting, so each frame lasts interval + 1 calls.
     */
    private int frameCountdown;
    private int frameDelay;
    private int frameInterval;
    private int shootDelay;
    private int shootInterval;
    /**
     * Set to shootDelay when types 16 and 17 fire; shotInFlight counts it down and keeps the enemy
     * from moving until it drops below zero.
     */
    private int shotCooldown;
    private int halfWidth;
    private int halfHeight;
    /**
     * Its sign is the walking direction: walk and reverseDirection negate it on each turn.
     */
    private int speed;
    /**
     * Value of stepX at the last turn in walk; trackTarget compares world x values against it.
     */
    private int turnX;
    /**
     * True when the target is on the side the enemy is not facing; it blocks attacking and
     * shooting.
     */
    private boolean targetBehind;
    /**
     * Cleared while a type 16 or 17 shot cools down; walk moves only when it is set.
     */
    private boolean moving;
    private int type;
    /**
     * Signed distance along the current rectangle edge during square patrol; walk keeps at most
     * one of pathDx and pathDy non-zero.
     */
    private int pathDx;
    private int pathDy;
    private int pathWidth;
    private int pathHeight;
    private boolean canShoot;
    private boolean ignoreLedges;
    private boolean squarePatrol;
    public Projectile shot;
    public boolean invulnerable;
    public boolean nearScreen;
    public boolean targetRight;
    public boolean hurt;
    public boolean facingRight;
    public boolean shooting;
    public boolean justShot;
    public boolean attacking;
    public int targetDistance;
    public int worldX;
    public int worldY;
    public int hurtTimer;
    public int width;
    public int height;
    public int health;
    public int scoreValue;

    public Enemy(Image img, int frameWidth, int frameHeight, int speed, int attackRange, int shootRange, int health, int scoreValue)
    {
        super(img, frameWidth, frameHeight);
        // Hidden until updateVisible finds it on screen; hurtTimer starts at 4 because it is both
        // the hurt countdown and the recoil distance.
        this.visible = false;
        this.width = getBoundWidth();
        this.height = getBoundHeight();
        this.halfWidth = this.width >> 1;
        this.halfHeight = this.height >> 1;
        this.turnX = 0;
        shot = null;
        this.speed = speed;
        this.facingRight = true;
        this.health = health;
        this.scoreValue = scoreValue;
        this.targetDistance = 0;
        this.nearScreen = false;
        this.hurt = false;
        this.moving = true;
        this.hurtTimer = 4;
        this.attackRange = attackRange;
        this.shootRange = shootRange;
        this.animFrame = 0;
        this.frameCountdown = 0;
        this.animTimer = 0;
        this.frameInterval = 0;
        this.shootInterval = 0;
        this.shotCooldown = 0;
        this.shooting = false;
        this.justShot = false;
        this.targetBehind = false;
    }

    public final void setType(int type)
    {
        // These four flags are cleared first so only the new type's flags end up set; facingRight,
        // shooting and the timing fields are not reset.
        this.canShoot = false;
        this.ignoreLedges = false;
        this.squarePatrol = false;
        this.invulnerable = false;
        this.type = type;
        switch (type)
        {
            // Type 13 circles a rectangle the size of its own bounds, starting to the right, and
            // turns only at walls.
            case 13:
                this.frameDelay = 3;
                this.frameInterval = 3;
                this.squarePatrol = true;
                this.ignoreLedges = true;
                this.pathWidth = this.width;
                this.pathHeight = this.height;
                this.pathDx = this.speed;
                return;
            // Type 14 animates with walkCycle, which times its frames from frameDelay.
            case 14:
                this.frameDelay = 5;
                this.frameInterval = 1;
                this.invulnerable = true;
                return;
            case 15:
                // In worlds other than 1 and 2, type 15 gets no timing values and canShoot stays
                // false.
                switch (GameCanvas.currentWorld)
                {
                    case 1:
                        this.frameDelay = 7;
                        this.frameInterval = 4;
                        this.shootDelay = 15;
                        this.shootInterval = 6;
                        this.animTimer = this.shootDelay;
                        this.canShoot = true;
                        break;
                    case 2:
                        this.frameDelay = 7;
                        this.frameInterval = 4;
                        this.shootDelay = 15;
                        this.shootInterval = 4;
                        this.animTimer = this.shootDelay;
                        this.canShoot = true;
                        break;
                    default:
                        break;
                }
                return;
            case 16:
                switch (GameCanvas.currentWorld)
                {
                    // In world 1 type 16 only walks and attacks; in world 2 it also shoots.
                    case 1:
                        this.frameDelay = 4;
                        this.frameInterval = 4;
                        break;
                    case 2:
                        this.frameDelay = 6;
                        this.frameInterval = 3;
                        this.shootDelay = 10;
                        this.shootInterval = 10;
                        this.animTimer = this.shootDelay;
                        this.canShoot = true;
                        break;
                    default:
                        break;
                }
                return;
            case 17:
                this.frameDelay = 7;
                this.frameInterval = 4;
                this.shootDelay = 15;
                this.shootInterval = 12;
                this.animTimer = this.shootDelay;
                this.canShoot = true;
                return;
            // Types 18 and 19 are fixed shooters facing right and left; shooting stays on because
            // playShooting clears it only for types 15 to 17.
            case 18:
                this.facingRight = true;
                this.shootDelay = 30;
                this.shootInterval = 0;
                this.animTimer = this.shootDelay;
                this.canShoot = true;
                this.invulnerable = true;
                this.shooting = true;
                break;
            case 19:
                this.facingRight = false;
                this.shootDelay = 30;
                this.shootInterval = 0;
                this.animTimer = this.shootDelay;
                this.canShoot = true;
                this.invulnerable = true;
                this.shooting = true;
                return;
            default:
                break;
        }
    }

    /**
     * Layer 0 puts the shot at stage index 1 and any other layer at index 3. Shooting types need
     * this before playShooting or shotInFlight runs, as both read shot without a null check.
     */
    public final void setShotImage(Image img, int w, int h, int layer)
    {
        shot = new Projectile(img, w, h, layer);
        int index = 3;
        if (layer == 0)
        {
            index = 1;
        }
        GameCanvas.stage.insert(shot, index);
    }

    public final void configure(int walkStart, int walkLength, int attackStart, int attackLength,
                                int shootStart, int shootLength, int hurtStart, int hurtLength,
                                int attackHitFrame, int shootFrame)
    {
        this.walkStart = walkStart;
        this.walkLength = walkLength;
        this.attackStart = attackStart;
        this.attackLength = attackLength;
        this.attackHitFrame = attackHitFrame;
        this.shootStart = shootStart;
        this.shootLength = shootLength;
        this.shootFrame = shootFrame;
        this.hurtStart = hurtStart;
        this.hurtLength = hurtLength;
        // Shows the first walk frame right away, in first-half numbering until updateFrame runs.
        this.currentFrame = this.walkStart;
    }

    public final void moveTo(int camX, int camY)
    {
        // Shifts the screen position by the opposite of the camera's change so the enemy stays put
        // in the world; a camera move from 100 to 110 moves it 10 pixels left. setScreenPos must
        // seed cameraX and cameraY first.
        this.move(this.cameraX - camX, this.cameraY - camY);
        this.cameraX = camX;
        this.cameraY = camY;
        this.worldX = camX + this.positionX;
        this.worldY = camY + this.positionY;
        this.updateNearScreen();
    }

    public final void setScreenPos(int left, int top, int camX, int camY)
    {
        // Raises the sprite by its height minus 24 so its bottom sits 24 pixels below top: a
        // 40-pixel sprite at top 100 is placed at y 84. Unlike moveTo, it does not refresh
        // nearScreen.
        this.setPosition(left, top - (this.height - 24));
        this.cameraX = camX;
        this.cameraY = camY;
        this.worldX = camX + this.positionX;
        this.worldY = camY + this.positionY;
    }

    public final int getFirstHalfFrame()
    {
        // With 8 frames per side, frame 11 gives 3 and frame 3 stays 3.
        return this.currentFrame >= this.framesPerSide ? this.currentFrame - this.framesPerSide : this.currentFrame;
    }

    public final int getSecondHalfFrame()
    {
        // With 8 frames per side, frame 3 gives 11 and frame 11 stays 11.
        return this.currentFrame < this.framesPerSide ? this.currentFrame + this.framesPerSide : this.currentFrame;
    }

    public final void updateFrame()
    {
        if (this.facingRight)
        {
            this.currentFrame = this.getFirstHalfFrame();
        } else
        {
            this.currentFrame = this.getSecondHalfFrame();
        }
    }

    public final void updateAnimation()
    {
        // Type 14 runs its fixed four-frame cycle and skips the facing mirror in updateFrame.
        if (this.type == 14)
        {
            this.walkCycle(this.walkStart);
            return;
        }
        // Priority is hurt, then attack, then shooting, then walking; each sequence is built in
        // first-half numbers, and updateFrame then picks the half that matches the facing.
        if (this.hurt)
        {
            this.playSequence(this.hurtStart, this.hurtLength);
        } else if (this.attacking)
        {
            this.playAttack(this.attackStart, this.attackLength);
        } else if (this.shooting)
        {
            this.playShooting(this.shootStart, this.shootLength, this.shootFrame);
        } else
        {
            this.playWalk(this.walkStart, this.walkLength);
        }
        this.updateFrame();
    }

    private void walkCycle(int start)
    {
        // Holds each of four frames from start until animTimer passes its own threshold: 2, 1, 1
        // and 3 times frameDelay. For type 14 (frameDelay 5) these are 10, 5, 5 and 15, and the
        // timer restarts at each change.
        if (this.animFrame == start)
        {
            if (this.animTimer > (this.frameDelay << 1))
            {
                this.animFrame = start + 1;
                this.animTimer = 0;
            }
        } else if (this.animFrame == start + 1)
        {
            if (this.animTimer > this.frameDelay)
            {
                this.animFrame = start + 2;
                this.animTimer = 0;
            }
        } else if (this.animFrame == start + 2)
        {
            if (this.animTimer > this.frameDelay)
            {
                this.animFrame = start + 3;
                this.animTimer = 0;
            }
        } else if (this.animFrame == start + 3 && this.animTimer > (this.frameDelay << 1) + this.frameDelay)
        {
            this.animFrame = start;
            this.animTimer = 0;
        }
        this.animTimer++;
        this.currentFrame = this.animFrame;
    }

    private void playWalk(int start, int length)
    {
        if (this.speed == 0)
        {
            // A standing enemy keeps whatever frame it already shows.
            return;
        }
        // Wraps animFrame back into the walk range, which also catches a frame left over from
        // another sequence.
        if (this.animFrame < start || this.animFrame >= start + length)
        {
            this.animFrame = start;
        }
        // With frameInterval 3, each frame stays for 4 calls: one call shows it and three count
        // down.
        if (this.frameCountdown == 0)
        {
            this.currentFrame = this.animFrame++;
            this.frameCountdown = this.frameInterval;
            return;
        }
        this.frameCountdown--;
    }

    private void playAttack(int start, int length)
    {
        // The first attack frame is held until animTimer passes frameDelay as a wind-up, then the
        // range plays like a walk. Reaching one past the last frame clears attacking and resets
        // the wind-up, and that same call wraps back to start.
        if (this.animTimer > this.frameDelay)
        {
            int lastFrame = start + length;
            if (this.animFrame == lastFrame)
            {
                this.attacking = false;
                this.animTimer = 0;
            }
            if (this.animFrame < start || this.animFrame >= lastFrame)
            {
                this.animFrame = start;
            }
            if (this.frameCountdown == 0)
            {
                this.currentFrame = this.animFrame++;
                this.frameCountdown = this.frameInterval;
                return;
            }
            this.frameCountdown--;
            return;
        }
        this.animTimer++;
        this.currentFrame = start;
    }

    private void playShooting(int start, int length, int fireFrame)
    {
        // Reset on every call so justShot is true only on calls that launch a shot.
        this.justShot = false;
        switch (this.type)
        {
            case 15:
                // Cleared on each call, so the shooting animation continues only while
                // maybeStartShooting sets the flag again between calls.
                this.shooting = false;
                // Waits on the start frame until animTimer passes shootDelay, then cycles the
                // range at shootInterval; reaching one past the last frame restarts the wait.
                if (this.animTimer > this.shootDelay)
                {
                    int lastFrame = start + length;
                    if (this.animFrame == lastFrame)
                    {
                        this.animTimer = 0;
                    }
                    if (this.animFrame < start || this.animFrame >= lastFrame)
                    {
                        this.animFrame = start;
                    }
                    if (this.frameCountdown == 0)
                    {
                        this.currentFrame = this.animFrame++;
                        this.frameCountdown = this.shootInterval;
                    } else
                    {
                        this.frameCountdown--;
                    }
                    // Fires while the shown frame equals fireFrame, starting the shot centred on
                    // the facing edge: (-w) >> 1 puts an 8-pixel shot 4 pixels left of the enemy,
                    // or at width - 4 when facing right.
                    if (this.getFirstHalfFrame() == fireFrame)
                    {
                        this.justShot = true;
                        int offsetX = -this.shot.width >> 1;
                        if (this.facingRight)
                        {
                            offsetX = this.width + offsetX;
                        }
                        this.shot.setFacing(this.facingRight, offsetX, 2, this.worldX, this.worldY);
                        return;
                    }
                    break;
                }
                this.animTimer++;
                this.currentFrame = start;
                return;
            case 16:
            case 17:
                this.shooting = false;
                if (this.animTimer > this.shootDelay)
                {
                    int lastFrame = start + length;
                    if (this.animFrame == lastFrame)
                    {
                        this.animTimer = 0;
                    }
                    if (this.animFrame < start || this.animFrame >= lastFrame)
                    {
                        this.animFrame = start;
                    }
                    if (this.frameCountdown == 0)
                    {
                        this.currentFrame = this.animFrame++;
                        this.frameCountdown = this.shootInterval;
                    } else
                    {
                        this.frameCountdown--;
                    }
                    if (this.getFirstHalfFrame() == fireFrame)
                    {
                        this.justShot = true;
                        this.shotCooldown = this.shootDelay;
                        // Types 16 and 17 place the shot flush against the facing edge and start
                        // the cooldown that holds the enemy still in shotInFlight.
                        int offsetX = -this.shot.width + 1;
                        if (this.facingRight)
                        {
                            offsetX = this.width;
                        }
                        this.shot.setFacing(this.facingRight, offsetX, 0, this.worldX, this.worldY);
                        return;
                    }
                    break;
                }
                this.animTimer++;
                // During the cooldown the last shooting frame stays up; the start frame returns
                // only once it has run out.
                if (this.shotCooldown < 0)
                {
                    this.currentFrame = start;
                    return;
                }
                break;
            case 18:
            case 19:
                // Fixed shooters never animate and fire every 31 calls with shootDelay 30: the
                // timer resets to 0 and counts back past 30. They start at 30, so the second call
                // fires. The horizontal offsets are fixed at -3 or 21.
                if (this.animTimer > this.shootDelay)
                {
                    this.animTimer = 0;
                    int offsetX = -3;
                    if (this.facingRight)
                    {
                        offsetX = 21;
                    }
                    this.shot.setFacing(this.facingRight, offsetX, 3, this.worldX, this.worldY);
                }
                this.animTimer++;
                break;
            default:
                break;
        }
    }

    private void playSequence(int start, int length)
    {
        // Plays the hurt frames. A call with animFrame below start jumps there without counting.
        // Later calls clamp to the last hurt frame and count hurtTimer down from 4. At zero, hurt
        // ends, hurtTimer returns to 4 and animFrame drops to 0 so the next sequence rewraps.
        if (this.animFrame < start)
        {
            this.animFrame = start;
        } else
        {
            int lastFrame = start + length - 1;
            if (this.animFrame > lastFrame)
            {
                this.animFrame = lastFrame;
            }
            this.hurtTimer--;
        }
        this.currentFrame = this.animFrame++;
        if (this.hurtTimer == 0)
        {
            this.hurt = false;
            this.hurtTimer = 4;
            this.animFrame = 0;
        }
    }

    private void updateNearScreen()
    {
        // True within a 24-pixel margin around the screen, a wider test than updateVisible's.
        this.nearScreen = this.positionX <= GameCanvas.screenWidth + 24 &&
                this.positionX >= -this.width - 24 &&
                this.positionY <= GameCanvas.screenHeight + 24 &&
                this.positionY >= -this.height - 24;
    }

    public final void updateVisible()
    {
        // True when any part of the bounds is on screen; touching an edge exactly counts as off
        // screen.
        this.visible = this.positionX < GameCanvas.screenWidth && this.positionX > -this.width && this.positionY <
                GameCanvas.screenHeight && this.positionY > -this.height;
    }

    public final void walk(boolean wallAhead, boolean gapAhead, int stepX)
    {
        boolean turn;
        // Ledge-ignoring enemies turn only at walls, others also at gaps; square patrol ignores
        // both tests.
        if (this.ignoreLedges)
        {
            turn = wallAhead;
        } else
        {
            turn = wallAhead || gapAhead;
        }
        // With speed 0, both counts stay 0 and no branch runs, so a square patroller stays still.
        if (this.squarePatrol)
        {
            // walk a rectangle: right, up, left, down
            if (this.pathDx > 0)
            {
                // The right and up edges face right, the left and down edges face left.
                this.facingRight = true;
                // Once the edge count reaches pathWidth, the position shifts by the excess and the
                // next edge starts with a count of one step.
                if (this.pathDx >= this.pathWidth)
                {
                    this.setPosition(this.positionX + (this.pathDx - this.pathWidth), this.positionY);
                    this.pathDy = -this.speed;
                    this.pathDx = 0;
                    return;
                }
                this.move(this.speed, 0);
                this.pathDx += this.speed;
                return;
            }
            if (this.pathDx < 0)
            {
                this.facingRight = false;
                if (-this.pathDx >= this.pathWidth)
                {
                    this.setPosition(this.positionX - (-this.pathDx - this.pathWidth), this.positionY);
                    this.pathDy = this.speed;
                    this.pathDx = 0;
                    return;
                }
                this.move(-this.speed, 0);
                this.pathDx -= this.speed;
                return;
            }
            if (this.pathDy > 0)
            {
                this.facingRight = false;
                if (this.pathDy >= this.pathHeight)
                {
                    this.setPosition(this.positionX, this.positionY + (this.pathDy - this.pathHeight));
                    this.pathDy = 0;
                    this.pathDx = this.speed;
                    return;
                }
                this.move(0, this.speed);
                this.pathDy += this.speed;
                return;
            }
            if (this.pathDy < 0)
            {
                this.facingRight = true;
                if (-this.pathDy >= this.pathHeight)
                {
                    this.setPosition(this.positionX, this.positionY - (-this.pathDy - this.pathHeight));
                    this.pathDy = 0;
                    this.pathDx = -this.speed;
                    return;
                }
                this.move(0, -this.speed);
                this.pathDy -= this.speed;
                return;
            }
        } else
        {
            if (turn)
            {
                // Negating speed and flipping facing reverses the walk; stepX is kept as turnX for
                // trackTarget.
                this.speed = -this.speed;
                this.facingRight = !this.facingRight;
                this.turnX = stepX;
            }
            // Types 16 and 17 stand still while their shot cools down.
            if (this.moving)
            {
                this.move(this.speed, 0);
            }
        }
    }

    public final void recoil(boolean wallAhead, boolean gapAhead)
    {
        boolean turn;
        if (this.ignoreLedges)
        {
            turn = wallAhead;
        } else
        {
            turn = wallAhead || gapAhead;
        }
        // Pushes the enemy against its facing by hurtTimer pixels unless a wall or gap would turn
        // it, so the push shrinks as the hurt countdown runs.
        if (!turn)
        {
            if (this.facingRight)
            {
                this.move(-this.hurtTimer, 0);
                return;
            }
            this.move(this.hurtTimer, 0);
        }
    }

    public final int centerX()
    {
        return this.positionX + this.halfWidth;
    }

    public final int centerY()
    {
        return this.positionY + this.halfHeight;
    }

    public final boolean canMove()
    {
        // Speed 0, an attack or shooting each keep the enemy in place.
        if (this.speed == 0)
        {
            return false;
        }
        if (this.attacking)
        {
            return false;
        }
        if (this.shooting)
        {
            return false;
        }
        return true;
    }

    public final void trackTarget(int targetX, int scrollX)
    {
        // targetX is compared with the centre in screen space, while turnX is compared with world
        // values: worldX and targetX + scrollX. A delta of 0 counts as the target on the left.
        int delta = targetX - this.centerX();
        this.targetBehind = false;
        if (delta > 0)
        {
            this.targetDistance = delta;
            this.targetRight = true;
            // Facing away from the target marks it behind. The enemy then turns if it is still
            // right of its last turn point or the target's world x is left of that point; the else
            // branch mirrors this.
            if (!this.facingRight)
            {
                this.targetBehind = true;
                if (this.worldX > this.turnX)
                {
                    this.reverseDirection();
                    return;
                }
                if (targetX + scrollX < this.turnX)
                {
                    this.reverseDirection();
                    return;
                }
            }
        } else
        {
            this.targetDistance = -delta;
            this.targetRight = false;
            if (this.facingRight)
            {
                this.targetBehind = true;
                if (this.worldX < this.turnX)
                {
                    this.reverseDirection();
                    return;
                }
                if (targetX + scrollX > this.turnX)
                {
                    this.reverseDirection();
                }
            }
        }
    }

    private void reverseDirection()
    {
        // Square patrol keeps its own facing, so chasing never turns it.
        if (this.squarePatrol)
        {
            return;
        }
        this.speed = -this.speed;
        this.facingRight = !this.facingRight;
    }

    public final boolean overlapsY(int top, int h)
    {
        // Fixed shooters never report overlap and set targetRight to the side they face.
        if (this.type == 19)
        {
            this.targetRight = false;
            return false;
        }
        if (this.type == 18)
        {
            this.targetRight = true;
            return false;
        }
        // Half-open ranges: a target at top 10 with height 20 covers 10 to 29, so it overlaps an
        // enemy at y 25 but not one at y 30.
        if (top + h > this.positionY && top < this.positionY + this.height)
        {
            return true;
        }
        return false;
    }

    public final boolean hitsTarget(boolean targetStanding)
    {
        // Fixed shooters never land melee hits.
        if (this.type != 19 && this.type != 18)
        {
            // Within 2 pixels, contact hurts the target whenever targetStanding is true, before
            // the facing check; invulnerable enemies skip this and hit only through their attack.
            if (this.targetDistance < 2 && !this.invulnerable)
            {
                return targetStanding;
            }
            if (this.targetBehind)
            {
                return false;
            }
            // In range it starts an attack, unless hurt, but reports a hit only on the hit frame;
            // type 14 also hits on the frame after.
            if (this.targetDistance < this.attackRange)
            {
                if (!this.hurt)
                {
                    this.attacking = true;
                }
                if (this.type == 14)
                {
                    if (this.getFirstHalfFrame() != this.attackHitFrame && this.getFirstHalfFrame() != this.attackHitFrame + 1)
                    {
                        return false;
                    }
                    return true;
                }
                if (this.getFirstHalfFrame() == this.attackHitFrame)
                {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public final void maybeStartShooting()
    {
        if (!this.canShoot)
        {
            return;
        }
        if (this.targetBehind)
        {
            return;
        }
        if (this.attacking)
        {
            return;
        }
        // This only sets shooting; playShooting clears it for types 15 to 17, so this must run
        // every tick to keep them shooting.
        if (this.targetDistance < this.shootRange)
        {
            this.shooting = true;
        }
    }

    public final boolean tryHit(boolean fromRight, int dmg)
    {
        // A hit counts only when fromRight differs from targetRight. While hurt is false it ends
        // any attack and subtracts dmg; while hurt, true is still returned with no change. health
        // is not clamped at zero.
        if (this.invulnerable)
        {
            return false;
        }
        if (fromRight && this.targetRight)
        {
            return false;
        }
        if (!fromRight && !this.targetRight)
        {
            return false;
        }
        if (!this.hurt)
        {
            this.attacking = false;
            this.health -= dmg;
        }
        return true;
    }

    public final boolean shotInFlight()
    {
        // Enemies that can't shoot report false without touching shot. For types 16 and 17, each
        // call counts shotCooldown down and holds the enemy still; below zero the shot is hidden
        // and walking resumes. shootDelay 10 gives 11 still calls.
        if (!this.canShoot)
        {
            return false;
        }
        switch (this.type)
        {
            case 16:
            case 17:
                if (this.shotCooldown < 0)
                {
                    this.shot.visible = false;
                    this.moving = true;
                    break;
                }
                this.shotCooldown--;
                this.moving = false;
                break;
            default:
                break;
        }
        return this.shot.visible;
    }
}
