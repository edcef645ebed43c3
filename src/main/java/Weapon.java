/*
 * Manages up to ten projectiles in fixed slot arrays, from launch through flight to a short impact
 * animation. fire claims the first free slot, and moveProjectiles steps flying slots 4 px and
 * frees those past their stop x. checkHit turns a flying slot inside a given rectangle into an
 * impact and returns its power. render draws every slot and advances impacts until the slot is
 * freed. activeCount tracks occupied slots, and render also ticks the shared animation and
 * cooldown counters, so its call rate sets their timing.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Weapon {
	Image sprite;
        /**
         * Source x offset for kind-2 projectiles, cycling 0, 5, 10, 15 across render calls.
         */
        byte animTimer = ( 0 );
        byte burstFrame;
        /**
         * Source x for kinds other than 2, indexed by slotDirection (0 left, 1 right).
         */
        static byte[] offsetTable = { 20, 31 };
        //{srcX, srcY, clipWidth, clipHeight, xOffset, yOffset}
        static byte[][] frameTable = { { 10, 10, 9, 9, 5, 5 }, { 44, 12, 15, 13, 8, 7 }, { 27, 14, 19, 17, 10, 9 }, { 9, 14, 17, 17, 9, 9 } };
        /**
         * Pixels a kind-2 projectile is lifted, by age; age stops at 29, the last index.
         */
        static byte[] arcTable = { 0, 1, 2, 3, 4, 4, 5, 5, 5, 4, 4, 4, 4, 3, 3, 3, 3, 3, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 0 };
        byte swayIndex = ( 0 );
        /**
         * Added to a hit's power; swayIndex steps once per render, so the bonus cycles through
         * these eight values.
         */
        static byte[] swayTable = { -2, -1, 0, 1, 2, 3, 4, 5 };
        /**
         * 0 free, 1 flying, 2–5 impact frames (frameTable row state-2), after which the slot is
         * freed.
         */
        byte[] slotState = new byte[10];
        int[] slotX = new int[10];
        /**
         * Stop x passed to fire; flight ends when x plus the current xSpeed passes it.
         */
        int[] slotLimit = new int[10];
        int[] slotY = new int[10];
        int[] slotAge = new int[10];
        /**
         * 1 for right, 0 for left; fire maps -1 to 0 so it can index offsetTable.
         */
        byte[] slotDirection = new byte[10];
        byte[] slotKind = new byte[10];
        byte[] slotPower = new byte[10];
        /**
         * Shared loop counter that each method resets, so none may be called from inside another's
         * loop.
         */
        byte loopIndex = ( 0 );
        /**
         * fire sets these (7 for kind 1, 10 otherwise) and render counts them down; nothing in
         * this class reads them.
         */
        byte enemyCooldown = ( 0 );
        byte playerCooldown = ( 0 );
	/**
	 * Number of non-free slots; fire raises it and it drops whenever a slot returns to 0.
	 */
	byte activeCount = ( 0 );
        byte weaponType = ( 0 );
        int rangeEnd;
        int screenLimit;
        int clipHeight;
        int drawY;
	public Weapon( int xMax, int yMax ) {
		// Kind-2 projectiles are freed once past this x, 10 px beyond xMax.
		rangeEnd = xMax + 10;
		screenLimit = yMax;
		for( loopIndex = 0; loopIndex < 10; ++loopIndex ) {
			slotState[loopIndex] = 0;
		}
		try {
			sprite = Image.createImage( "/W.png" );
		}
		catch( IOException ex ) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws each slot with its clip cut at screenLimit.
	 */
	public void render( Graphics g ) {
		if( swayIndex < swayTable.length - 1 ) {
			swayIndex++;
		}
		else {
			swayIndex = 0;
		}
		if( animTimer < 15 ) {
			animTimer += 5;
		}
		else {
			animTimer = 0;
		}
		if( enemyCooldown > 0 ) {
                    --enemyCooldown;
		}
		if( playerCooldown > 0 ) {
                    --playerCooldown;
		}
		for( loopIndex = 0; loopIndex < 10; ++loopIndex ) {
                    if( slotState[loopIndex] == 1 ) {
                            if( slotKind[loopIndex] != 2 ) {
                                if( slotY[loopIndex] + 5 > screenLimit ) {
                                    clipHeight = screenLimit - slotY[loopIndex];
                                }
                                else {
                                    clipHeight = 5;
                                }
                                g.setClip( slotX[loopIndex], slotY[loopIndex], 11, clipHeight );
                                g.drawImage( sprite, slotX[loopIndex] - offsetTable[slotDirection[loopIndex]], slotY[loopIndex], 0 );
                            }
                            else  {
                                // At age 6, arcTable[6] = 5, so the shot is drawn 5 px higher.
                                drawY = slotY[loopIndex] - arcTable[slotAge[loopIndex]];
				if( drawY + 5 > screenLimit ) {
                                    clipHeight = screenLimit - drawY;
				}
				else {
                                    clipHeight = 5;
				}
				g.setClip( slotX[loopIndex], drawY, 5, clipHeight );
				g.drawImage( sprite, slotX[loopIndex] - animTimer, drawY, 0 );
                            }
                    }
                    else if( slotState[loopIndex] > 1 )  {
                            // Columns 4/5 place the clip around slotX/slotY; state 2 uses row 0, a
                            // 9x9 clip starting 5 px left and 5 px above.
                            burstFrame = ( byte ) ( slotState[loopIndex] - 2 );
                            drawY = slotY[loopIndex] - frameTable[burstFrame][5];
                            if( drawY + frameTable[burstFrame][3] > screenLimit ) {
                                clipHeight = screenLimit - drawY;
			}
                            else {
                                clipHeight = frameTable[burstFrame][3];
			}
                            g.setClip( slotX[loopIndex] - frameTable[burstFrame][4], drawY, frameTable[burstFrame][2], clipHeight );
                            g.drawImage( sprite, slotX[loopIndex] - frameTable[burstFrame][0], slotY[loopIndex] - frameTable[burstFrame][1], 0 );
			// States 2–5 show one frame each, so an impact lasts four render calls.
			if( slotState[loopIndex] < 5 ) {
                            ++slotState[loopIndex];
			}
			else {
                            slotState[loopIndex] = 0;
                            --activeCount;
			}
                    }
                }
	}
        
	/**
	 * Only the first flying slot of the given kind whose point lies strictly inside the rectangle
	 * counts. It moves to the rectangle's centre and becomes an impact; left 10 and right 30 put
	 * it at x 20.
	 */
	public byte checkHit( int left, int right, int top, int bottom, byte kind ) {
		if( activeCount == 0 ) {
                    return 0;
		}
                for( loopIndex = 0; loopIndex < 10; ++loopIndex ) {
                    if(( slotState[loopIndex] == 1 ) && ( slotKind[loopIndex] == kind ) && ( slotY[loopIndex] > top ) && (slotY[loopIndex] < bottom) && ( slotX[loopIndex] > left ) && ( slotX[loopIndex] < right ) ) {
				slotX[loopIndex] = left + ( right - left )/2;
				slotY[loopIndex] = top + ( bottom - top )/2;
				slotState[loopIndex] = 2;
				// The result includes the current sway, so the same shot gives between power-2 and
				// power+5.
				return ( byte ) ( slotPower[loopIndex] + swayTable[swayIndex] );
                    }
		}
		return 0;
	}

	public void fire( int edge, byte facing, int stopX, int y, byte kind, byte power ) {
		loopIndex = 0;
		while( loopIndex < 10 && slotState[loopIndex] != 0 ) {
                    loopIndex++;
		}
		// With all ten slots busy, the shot is dropped and no cooldown is set.
		if( loopIndex == 10 ) {
                    return;
		}
		if( facing == -1 ) {
                    facing = 0;
		}
		if( kind == 1 ) {
                    playerCooldown = 7;
		}
		else {
                    enemyCooldown = 10;
		}
		slotState[loopIndex] = 1;
		slotX[loopIndex] = edge;
		slotY[loopIndex] = y;
		slotDirection[loopIndex] = facing;
		slotPower[loopIndex] = power;
		slotLimit[loopIndex] = stopX;
		slotKind[loopIndex] = kind;
		slotAge[loopIndex] = 0;
		activeCount++;
	}

	public void moveProjectiles( int xSpeed ) {
		for( loopIndex = 0; loopIndex < 10; ++loopIndex ) {
                    if( slotState[loopIndex] == 1 ) {
                        // Kind 2 ages only while flying, capped at 29 so arcTable stays in range.
                        if( slotKind[loopIndex] == 2 && slotAge[loopIndex] < 29 ) {
                            slotAge[loopIndex]++;
			}
                        if(slotDirection[loopIndex] == 1) {
                            slotX[loopIndex] = slotX[loopIndex] + 4;
                            // Flight ends at the stop x, or for kind 2 also past rangeEnd on the
                            // right or -10 on the left.
                            if((slotX[loopIndex] + xSpeed > slotLimit[loopIndex]) || (slotX[loopIndex] > rangeEnd && slotKind[loopIndex] == 2)) {
                                slotState[loopIndex] = 0;
                                --activeCount;
                            }
                        }
                        else  {
                            slotX[loopIndex] = slotX[loopIndex] - 4;
                            if((slotX[loopIndex] + xSpeed < slotLimit[loopIndex] ) || (slotX[loopIndex] < -10 && slotKind[loopIndex] == 2)) {
                                slotState[loopIndex] = 0;
                                --activeCount;
                            }
                        }
                    }
		}
	}
        
	/**
	 * Moves every occupied slot, flying or impacting, by -delta; scrollY does the same vertically.
	 */
	public void scrollX( int delta ) {
		for( loopIndex = 0; loopIndex < 10; ++loopIndex ) {
                    if( slotState[loopIndex] != 0 ) {
                            slotX[loopIndex] = slotX[loopIndex] - delta;
                    }
                }
	}

	public void scrollY( int delta ) {
		for( loopIndex = 0; loopIndex < 10; ++loopIndex ) {
                    if( slotState[loopIndex] != 0 ) {
                            slotY[loopIndex] = slotY[loopIndex] - delta;
                    }
                }
	}
}
