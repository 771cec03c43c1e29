import javax.microedition.lcdui.Image;

// ============================================================
// Prince — player state machine and movement
//
// Extends TiledSprite with state-based animation and movement.
// Tracks facing direction, jump/strike/duck/climb states, energy,
// lives and knives. Animation frames are organized as two
// halves of the sprite sheet, one per facing direction.
// ============================================================
public final class Prince extends TiledSprite {
	public int carrySpeed;                      // speed of the platform the player stands on
	public int lives;                           // remaining lives
	public int animStep;                       // current frame offset within state
	public int direction;                      // animation direction (1=forward, -1=reverse)
	public int energy;                         // current energy (health)
	public int knives;                          // knives left to throw
	/**
	 * Static, so every Prince shares the value set by the most recently built one.
	 */
	private static int halfFrames;             // half the total frames
	public int frameTimer;                    // frame timer for animation speed control
	public boolean facingRight;               // selects which half of the sheet is used
	public boolean standing;                   // standing flag
	public boolean climbing;               // true = on a ladder
	public boolean jumping;                     // true = a jump key is held
	public boolean ducking;                   // true = ducking
	private byte actionState;                  // secondary state tracking
	public int maxSpeed;                     // top walking speed
	public int cooldown;                      // frames to wait in state 7
	public boolean striking;                 // true = fire pressed: punch on the ground, kick in the air
	public boolean throwing;                 // true = throwing a knife
	public boolean canControl;                // true = player can move/act
	public boolean hasKey;                   // true = holds the key that opens doors
	public int pendingDir;                    // pending push direction set by takeHit()
	public boolean locked;                    // true = disabled by game events

	// Creates a player sprite with the given sheet and tile size
	public Prince(Image sheet, int w, int h) {
		super(sheet, w, h);
		// The first half of the sheet is used facing right and the second half facing left.
		halfFrames = getFrameCount() >> 1; // frames / 2
		animStep = 0;
		direction = 1;
		frameTimer = 0;
		standing = true;
		climbing = false;
		jumping = false;
		carrySpeed = 0;
		actionState = 1;
		maxSpeed = 3;
		ducking = false;
		striking = false;
		throwing = false;
		canControl = true;
		pendingDir = 0;
		locked = false;
		visible = true;
		reset();
	}

	// Resets the player to starting position and state
	public final void reset() {
		facingRight = true;
		currentFrame = 3;  // standing frame index
		setPosition(24, 32); // starting pixel position
		hasKey = false;
	}

	// Returns the current frame index within the first half of the sprite sheet
	public final int getFirstHalfFrame() {
		int frame = currentFrame;
		// With 16 frames, halfFrames is 8, so frame 10 maps to 2 here and frame 2 maps to 10 in
		// getSecondHalfFrame.
		if (frame >= halfFrames) frame -= halfFrames;
		return frame;
	}

	// Returns the current frame index within the second half of the sprite sheet
	public final int getSecondHalfFrame() {
		int frame = currentFrame;
		if (frame < halfFrames) frame += halfFrames;
		return frame;
	}

	// Maps the current state + facing direction to the correct sprite frame
	private void updateFrame() {
		// The state code sets frame numbers as if facing right, and this moves them into the half
		// for the current facing.
		if (facingRight)
			currentFrame = getFirstHalfFrame();
		else
			currentFrame = getSecondHalfFrame();
	}

	// Main state machine for grounded states — returns the x-movement delta
	// This handles walking, striking, throwing, ducking and state 7
	public final int updateGround(int moveDelta, int verticalState) {
		// Only state 7 clears this, and takeHit ignores hits while it is false.
		canControl = true;
		// verticalState: 0 = normal ground state, non-zero = airborne
		if (verticalState == 0) {
			// Ground-based states
			if (pendingDir == 0 && actionState != 7) {
				// State 7 blocks normal movement
				if (ducking || actionState == 9) {
					// State 9 = ducking
					moveDelta = 0;
					if (ducking && actionState == 9)
						currentFrame = 10;       // ducking idle frame
					else if (ducking) {
						actionState = 9;         // enter ducking state
						animStep = 0;
					} else {
						actionState = 1;         // return to normal
						animStep = 0;
						currentFrame = 0;
					}
				} else if (!throwing && actionState != 6) {
					// State 6 = throwing animation
					if (striking || actionState == 4) {
						// State 4 = striking
						if (striking) {
							animStep = 0;
							frameTimer = 0;
							actionState = 4;
							currentFrame = 4;    // punch start frame
						} else {
							// Punch animation sequence
							currentFrame = 4 + animStep;
							// Frame 5 is the punch's contact frame. It pushes 3 pixels forward and
							// is the only ground frame on which reaches() is true.
							if (getFirstHalfFrame() == 5) {
								// Move forward on this frame
								moveDelta = facingRight ? 3 : -3;
							}
							// Frames 4 and 5 each show for 2 ticks. Once animStep reaches 2 the
							// state ends and frame 6 is replaced by 1 before drawing.
							if (animStep < 2) {
								// Advance punch animation every 2 frames
								if (++frameTimer % 2 == 0) {
									animStep++;
									frameTimer = 0;
								}
							} else {
								// Attack finished, return to normal walking
								actionState = 1;
								animStep = 0;
								currentFrame = 1;
							}
						}
					} else {
						// Normal walking/standing on ground
						if (actionState != 1) {
							animStep = 0;
							actionState = 1;
						}
						// With no input animStep becomes 3, the standing frame that reset() also
						// uses.
						if (moveDelta < 0)
							facingRight = false;
						else if (moveDelta == 0)
							animStep = 3;
						else if (moveDelta > 0)
							facingRight = true;
						// Walking animation: advance every 3 frames
						currentFrame = animStep;
						// Walk frames run 0,1,2,1,0,1 and so on, each held for 3 ticks.
						if (++frameTimer % 3 == 0) {
							animStep += direction;
							frameTimer = 0;
						}
						// Palindrome animation: reverse direction at boundaries
						if (direction < 0) {
							if (animStep < 0) {
								animStep = 1;
								direction = 1;
							}
						} else if (animStep > 2) {
							animStep = 1;
							direction = -1;
						}
					}
				} else {
					// Standing attack animation
					moveDelta = 0;
					if (throwing) {
						animStep = 0;
						frameTimer = 0;
						actionState = 6;
						currentFrame = 8;        // attack start frame
					} else if (animStep < 2) {
						currentFrame = 8 + animStep;
						if (++frameTimer % 2 == 0) {
							animStep++;
							frameTimer = 0;
						}
					} else {
						actionState = 1;
						animStep = 0;
						currentFrame = 1;
					}
				}
			} else {
				// State 7 — pushed aside after takeHit()
				canControl = false;
				if (pendingDir != 0) {
					// Enter state 7
					animStep = 0;
					// pendingDir is cleared here, so the push of 3 pixels happens on one frame
					// only. The air branch pushes 5.
					moveDelta = (pendingDir == -1) ? -3 : 3;  // push in the pending direction
					actionState = 7;
					currentFrame = 13;
					pendingDir = 0;
				} else if (animStep < 0) {
					animStep++;
					currentFrame = 13;
				} else if (cooldown != 0) {
					cooldown--;
				} else if (moveDelta == 0) {
					// State 7 complete, return to normal
					actionState = 1;
					animStep = 0;
					currentFrame = 1;
				}
			}
		} else {
			// Air state
			actionState = 2;
			// Any non-zero verticalState gives state 2 and frame 11, whatever ground action was
			// running.
			currentFrame = 11;
		}
		updateFrame();
		return moveDelta;
	}

	// State machine for airborne states — returns the x-movement delta
	// Handles jumping, falling, air attacks and state 7
	public final int updateAir(int moveDelta, int verticalState) {
		canControl = true;
		if (pendingDir != 0 || actionState == 7) {
			// State 7 (in air)
			canControl = false;
			if (pendingDir != 0) {
				// Enter state 7 in air
				animStep = 0;
				moveDelta = (pendingDir == -1) ? -5 : 5;  // larger push in air
				actionState = 7;
				currentFrame = 13;
				pendingDir = 0;
			} else if (animStep < 0) {
				animStep++;
				currentFrame = 13;
			} else if (cooldown != 0) {
				cooldown--;
			} else if (moveDelta == 0) {
				// Return to falling state
				actionState = 2;
				animStep = 0;
				currentFrame = 12;
			}
		} else if (climbing || !throwing && !striking && actionState != 5) {
			// On a ladder, or no air attack is active
			if (climbing) {
				// Cleared on every call, so the caller has to set climbing again each frame the
				// player is on a ladder.
				climbing = false;
				if (actionState != 10) {
					// Enter state 10
					frameTimer = 0;
					actionState = 10;
					currentFrame = 15;
				} else if (verticalState != -1) {
					// Alternate facing direction every 5 frames
					if (++frameTimer % 5 == 0) {
						facingRight = !facingRight;
						frameTimer = 0;
					}
					currentFrame = 15;
				}
			} else {
				// Normal airborne state — face in direction of travel
				if (moveDelta > 0)
					facingRight = true;
				else if (moveDelta < 0)
					facingRight = false;
				if (jumping && verticalState == -10) {
					currentFrame = 12;
				} else if (verticalState >= 0) {
					if (verticalState > 1) {
						actionState = 3;
						currentFrame = 12;
					}
				} else {
					actionState = 2;
					currentFrame = 11;
				}
			}
		} else {
			// Air attack (state 5)
			if (moveDelta > 0)
				facingRight = true;
			else if (moveDelta < 0)
				facingRight = false;
			if (!throwing && !striking) {
				// Air attack animation sequence
				if (animStep == 0) {
					if (++frameTimer % 3 == 0) {
						animStep++;
						frameTimer = 0;
					}
				} else if (++frameTimer % 6 == 0) {
					animStep++;
					frameTimer = 0;
				}
				if (animStep < 2) {
					currentFrame = 6 + animStep;
					if (getFirstHalfFrame() == 7) {
						// Move forward on this frame
						moveDelta = facingRight ? 3 : -3;
					}
				} else {
					// Attack finished
					actionState = 1;
					animStep = 0;
					frameTimer = 0;
					currentFrame = 12;
				}
			} else {
				// Start the air attack
				animStep = 0;
				frameTimer = 0;
				actionState = 5;
				currentFrame = 6;
			}
		}
		updateFrame();
		return moveDelta;
	}

	// Returns the center X of the player in pixel coordinates
	public final int getCenterX() {
		return positionX + 0xc;  // x + 12
	}

	// Returns the center Y of the player in pixel coordinates
	public final int getCenterY() {
		return positionY + 0xc;  // y + 12
	}

	// Checks if the player is close enough and in a state to reach a target
	public final boolean reaches(int maxDistance) {
		// Only states 4 and 5 can reach
		if (actionState != 4 && actionState != 5) return false;
		if (actionState == 4) {
			if (maxDistance < 21 && getFirstHalfFrame() == 5) {
				return true;
			}
			return false;
		}
		if (actionState == 5) {
			if (maxDistance < 21 && getFirstHalfFrame() == 7) {
				return true;
			}
			return false;
		}
		return false;
	}

	// Decrements energy and sets the pending push direction
	// Returns: -1=no energy, 0=cannot control, 1=started
	public final int takeHit(boolean direction) {
		// Only a negative energy is refused, so a player at 0 still takes a hit and drops to -5.
		// From 49 the eleventh hit is the first refused.
		if (energy < 0) return -1;
		if (canControl) {
			if (direction)
				pendingDir = 1;
			else
				pendingDir = -1;
			energy -= 5;
			return 1;
		}
		return 0;
	}

	// Plays the death animation — returns true when animation completes
	public final boolean playDeath() {
		actionState = 8;       // death state
		animStep = 14;
		currentFrame = 14;
		updateFrame();
		// frameTimer is not cleared here, so the delay counts from its current value. From 0, true
		// comes on the 32nd call.
		if (frameTimer++ > 30)  // 30 frame delay before returning true
			return true;
		return false;
	}

	// Returns true unless the player is in state 4 or 5
	public final boolean canStrike() {
		if (actionState != 4 && actionState != 5) {
			return true;
		}
		return false;
	}
}
