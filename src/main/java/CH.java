/*
 * Moves and draws one character over a tile map, switching between a walking sprite sheet and a
 * wider second form. update reads one step of horizontal and vertical input, runs a state machine
 * over mode and actionState, moves posX/posY by 2 or 3 px and picks frameIndex from stateFrames.
 * paint draws that frame clipped at floorY. Movement limits live in minX/maxX/minY/maxY, which
 * computeBounds, updateHorizontalBounds, updateVerticalBounds, canClimbUp, canClimbDown and
 * checkClimbTarget recompute by scanning grid and tiles around the current cell. effectTimer is
 * advanced only by paint, so the delays it imposes on update depend on how often paint runs.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CH {
	String tag = (  "" );
	/**
	 * -1 means idle. Once set to 0, 2 or 5, paint counts it up each call and returns it to -1
	 * after it passes 6 (from 0 that takes 7 paints), and several transitions in update wait for
	 * -1.
	 */
	int effectTimer = ( -1 );
	/**
	 * Screen y below which no part of the sprite is drawn; paint shortens the clip to stop there.
	 */
	int floorY;
	int posX = ( 84 );
	int posY = ( 48 );
	/**
	 * Indexes druidFrames outside mode 4 and formFrames in mode 4; stateFrames rows 5–8 only hold
	 * 0–7, which fits formFrames' 8 entries.
	 */
	byte frameIndex = ( 2 );//动画帧索引
	/**
	 * 0 idle and ready for input, 1/2 moving right/left, 3/4 turning to face left/right, 5/6
	 * climbing down/up, 7 and 8 entering and leaving mode 3, 10 the sequence started by reset.
	 */
	byte actionState = ( 0 );
	byte facing = ( 1 );//-1-left 1-right
	/**
	 * 0 on the ground, 1 climbing between tiles 32 and 33, 3 entered by down input when no climb
	 * starts, 4 drawn from formImage with free movement inside the bounds, 5 set by startFalling.
	 */
	byte mode = ( 0 );
	byte stepIndex = ( 0 );//当前状态动画
	/**
	 * Indexed [column][row] and read only for the climb markers 32 and 33.
	 */
	byte[][] tiles;
	/**
	 * Collision codes, also [column][row]: 1–5 and above 18 block fully, 6–8, 11–13 and 16–18
	 * block partly, 0 is empty.
	 */
	byte[][] grid;
	int gridCols = ( 0 );
	int gridRows = ( 0 );
	/**
	 * Map scroll in pixels; adding it to posX/posY gives map coordinates, which divided by
	 * cellWidth/cellHeight give grid indexes.
	 */
	int offsetX = ( 0 );
	int offsetY = ( 0 );
	byte cellWidth;
	byte cellHeight;
	
	byte firePressed = ( 0 );
	int maxStamina;
	int maxHealth;
	int stamina;
	int health;
	byte defense;
	
	byte attack;
	byte vitality;
	byte keyCount = ( 0 );
	byte slot2Level;
	byte slot1Level;
	byte weaponType;
	
	/**
	 * Screen-space movement limits, -10000 until a scan finds a blocker; a scan that finds none
	 * keeps the previous value.
	 */
	int minX = ( -10000 );
	int maxX = ( -10000 );
	int minY = ( -10000 );
	int maxY = ( -10000 );
	Image druidImage;
	Image formImage;
	//0:x,1:y,2:w,3:h
	static int[][] druidFrames = { { 0, 0, 16, 25 }, { 16, 0, 16, 25 }, { 32, 0, 16, 25 }, { 48, 0, ( 17 ), 25 }, { 65, 0, 16, 25 }, { 81, 0, 16, 25 }, { 97, 0, 16, 25 }, { 113, 0, ( 17 ), 25 }, { 130, 0, 16, 25 }, { 146, 0, 16, 25 }, { 162, 0, 16, 25 }};
	/**
	 * Same x, y, w, h layout as druidFrames, cut from formImage.
	 */
	static int[][] formFrames = { { 0, 0, 35, 18 }, { 35, 0, 35, 13 }, { 70, 0, 35, 10 }, { 105, 0, ( 32 ), 18 }, { 137, 0, ( 32 ), 18 }, { 169, 0, 35, 10 }, { 204, 0, 35, 13 }, { 239, 0, 35, 18 } };
	/**
	 * Width of the walking sprite, used by computeBounds to keep its right edge left of a blocker.
	 */
	static int margin = ( 17 );
	static int probeOffset = ( 8 );//取当前格子时的水平偏移
	/**
	 * Height of the walking sprite, so posY+headroom is the pixel just under its feet.
	 */
	static int headroom = ( 25 );
	/**
	 * Size of the mode-4 form, equal to the largest formFrames width and height.
	 */
	static int bodyWidth = ( 35 );
	static int footOffset = ( 17 );
	static int bodyHeight = ( 18 );
	/**
	 * Rows are frame sequences: 0/1 walk right/left, 2/3 turn to left/right, 4 climb, 5–8 mode-4
	 * move right/left and turn left/right, 9/10 mode-3 pose, 11/12 the five-step reset sequence.
	 */
	static byte[][] stateFrames = {{2,3,4,3},{6,7,8,7},{2,5,7,6},{7,5,3,2},{0,1,0,1},{5,6,7,6},{0,1,2,1},{5,4,3,2},{2,3,4,5},{9,9,9,9},{10,10,10,10},{9,9,9,9,2},{10,10,10,10,6}};
	int clipHeight;
	byte sampleA = ( 0 );
	byte sampleB = ( 0 );
	byte tileA = ( 0 );
	byte tileB = ( 0 );
	byte tileC = ( 0 );
	/**
	 * Standing position chosen by checkClimbTarget and applied when leaving mode 4.
	 */
	int savedY = ( 0 );
	int savedX = ( 0 );
	/**
	 * Cell last probed by currentTile, reused by canClimbUp and canClimbDown.
	 */
	int tileCol;
	int tileRow;
	/**
	 * Fields are assigned before computeBounds because it reads grid, the cell sizes and the
	 * offsets.
	 */
	public CH( byte facing, int offsetX, int offsetY, int posX, int posY, byte[][] tiles, byte[][] grid, byte cellWidth, byte cellHeight, int gridRows, int gridCols, int floorY ) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.posX = posX;
		this.posY = posY;
		this.facing = facing;
		this.tiles = tiles;
		this.grid = grid;
		this.floorY = floorY;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.gridRows = gridRows;
		this.gridCols = gridCols;
		computeBounds();
		try {
			druidImage = Image.createImage( "/DD.png" );
			formImage = Image.createImage( "/DK.png" );
		}
		catch( IOException ex ) {
			ex.printStackTrace();
		}
	}

	/**
	 * If posY is 100, floorY 120 and the frame is 25 high, clipHeight becomes 20 and the lowest 5
	 * rows are cut off.
	 */
	public void paint( Graphics g ) {
		if( effectTimer > ( -1 ) ) {
			effectTimer++;
			if( effectTimer > 6 ) {
				effectTimer = ( -1 );
			}
		}
		if( mode != 4 ) {
			if( posY + druidFrames[frameIndex][3] > floorY ) {
				clipHeight = floorY - posY;
			}
			else {
				clipHeight = druidFrames[frameIndex][3];
			}
			g.setClip( posX, posY, druidFrames[frameIndex][2], clipHeight );
			// Shifting the sheet by the frame's source x/y puts that frame's rectangle at
			// posX,posY inside the clip.
			g.drawImage( druidImage, posX - druidFrames[frameIndex][0], posY - druidFrames[frameIndex][1], 0 );
		}
		else if( mode == 4 ) {
			if( posY + formFrames[frameIndex][3] > floorY ) {
				clipHeight = floorY - posY;
			}
			else {
				clipHeight = formFrames[frameIndex][3];
			}
			g.setClip( posX, posY, formFrames[frameIndex][2], clipHeight );
			g.drawImage( formImage, posX - formFrames[frameIndex][0], posY - formFrames[frameIndex][1], 0 );
		}
	}

	/**
	 * hInput is -1, 0, 1 or 5 and vInput is -1, 0 or 1; 5 requests the mode-4 switch, and each
	 * call advances the current action by one frame.
	 */
	public void update( int hInput, int vInput ) {
		// In mode 5 the switch to mode 4 happens only if the mode-4 bounds leave room around the
		// current position.
		if( mode == 5 && hInput == 5 ) {
			updateHorizontalBounds();
			if( maxX - minX > 1 ) {
				updateVerticalBounds();
				if( maxY - minY >= 1 ) {
					mode = 4;
					if( facing == 1 ) {
						actionState = 1;
					}
					else {
						actionState = 2;
					}
					effectTimer = 0;
				}
			}
		}
		if( hInput == 5 || mode == 4 ) {
			// Entering mode 4 from the ground moves posY down 2, then snapToWall fits the wider
			// form beside nearby walls before its bounds are computed.
			if( mode == 0 && effectTimer == ( -1 ) ) {
				mode = 4;
				if( facing == 1 ) {
					actionState = 1;
				}
				else {
					actionState = 2;
				}
				effectTimer = 0;
				posY += 2;
				snapToWall();
				updateHorizontalBounds();
				updateVerticalBounds();
			}
			else if( mode == 4 && hInput == 5 && effectTimer == ( -1 ) && checkClimbTarget() ) {
				mode = 0;
				effectTimer = 0;
				posY = savedY;
				// Cleared so the vertical step below does not move the character in the call where
				// it lands.
				vInput = 0;
				posX = savedX;
				computeBounds();
				if( facing == 1 ) {
					frameIndex = stateFrames[0][stepIndex];
					actionState = 1;
				}
				else {
					frameIndex = stateFrames[1][stepIndex];
					actionState = 2;
				}
				stepIndex = 0;
				actionState = 0;
			}
			// Moving in the facing direction goes 3 px, clamped to the bounds; a new column can
			// change what lies above and below, so vertical bounds are recomputed.
			if( hInput == 1 && facing == 1 ) {
				if( posX < maxX ) {
					posX += 3;
					if( posX > maxX ) {
						posX = maxX;
					}
					updateVerticalBounds();
				}
				actionState = ( 1 );
			}
			else if( hInput == -1 && facing == -1 ) {
				if( posX > minX ) {
					posX -= 3;
					if( posX < minX ) {
						posX = minX;
					}
					updateVerticalBounds();
				}
				actionState = ( 2 );
			}
			else if( hInput == -1 && facing == 1 ) {
				facing = -1;
				actionState = ( 3 );
				// Set to -1 so the increment below starts the turn sequence at step 0.
				stepIndex = -1;
			}
			if( hInput == 1 && facing == -1 ) {
				facing = 1;
				actionState = ( 4 );
				stepIndex = -1;
			}
			// actionState is not cleared in mode 4, so the move loop keeps cycling even without
			// input; a finished turn holds its last frame and becomes the matching move state.
			if( actionState == 1 ) {
				stepIndex++;
				if( stepIndex > 3 ) {
					stepIndex = 0;
				}
				frameIndex = stateFrames[5][stepIndex];
			}
			else if( actionState == 2 ) {
				stepIndex++;
				if( stepIndex > 3 ) {
					stepIndex = 0;
				}
				frameIndex = stateFrames[6][stepIndex];
			}
			else if( actionState == 3 ) {
				stepIndex++;
				if( stepIndex > 3 ) {
					stepIndex = 3;
					actionState = ( 2 );
				}
				frameIndex = stateFrames[7][stepIndex];
			}
			else if( actionState == 4 ) {
				stepIndex++;
				if( stepIndex > 3 ) {
					stepIndex = 3;
					actionState = ( 1 );
				}
				frameIndex = stateFrames[8][stepIndex];
			}
			// Vertical moves mirror the horizontal ones and recompute horizontal bounds for the
			// new rows.
			if( vInput == 1 ) {
				if( posY < maxY ) {
					posY += 3;
					if( posY > maxY ) {
						posY = maxY;
					}
					updateHorizontalBounds();
				}
			}
			else if( vInput == -1 ) {
				if( posY > minY ) {
					posY -= 3;
					if( posY < minY ) {
						posY = minY;
					}
					updateHorizontalBounds();
				}
			}
		}
		else {
			// New input is taken only when idle. Later assignments overwrite earlier ones, so
			// climbing or entering mode 3 wins over walking in the same call.
			if( actionState == 0 ) {
				// Any horizontal or up input leaves mode 3. effectTimer 5 returns to -1 after two
				// paints, and clearing vInput stops this call from starting a climb up.
				if( ( vInput == -1 || hInput != 0 ) && mode == 3 ) {
					actionState = 8;
					effectTimer = 5;
					mode = 0;
					vInput = 0;
				}
				if( mode == 0 ) {
					if( hInput == 1 && facing == 1 ) {
						actionState = ( 1 );
						stepIndex = 0;
					}
					else if( hInput == -1 && facing == -1 ) {
						actionState = ( 2 );
						stepIndex = 0;
					}
					else if( hInput == -1 && facing == 1 ) {
						actionState = ( 3 );
						stepIndex = 0;
						facing = -1;
					}
					else if( hInput == 1 && facing == -1 ) {
						actionState = ( 4 );
						stepIndex = 0;
						facing = 1;
					}
				}
				// canClimbDown runs only when not already climbing, and it may snap posX and set
				// the bounds.
				if( vInput == 1 && ( mode == 1 || canClimbDown() ) ) {
					mode = 1;
					actionState = 5;
					stepIndex = 0;
				}
				else if( vInput == 1 && mode == 0 && effectTimer == ( -1 ) ) {
					actionState = 7;
					mode = 3;
					stepIndex = 0;
				}
				// Up input continues a climb, or starts one on tile 32 once effectTimer is idle.
				if( vInput == -1 && ( mode == 1 || ( canClimbUp() && effectTimer == ( -1 ) ) ) ) {
					mode = 1;
					actionState = 6;
					stepIndex = 0;
				}
			}
			if( actionState != 0 ) {
				// A walk stops at maxX and otherwise moves 2 px per call; the call that starts it
				// also moves, so four calls move 8 px and end idle.
				if( actionState == 1 ) {
					if( posX >= maxX ) {
						actionState = 0;
						stepIndex = 0;
					}
					else {
						stepIndex++;
						if( stepIndex == 4 ) {
							actionState = 0;
							stepIndex = 0;
						}
						posX += 2;
					}
					frameIndex = stateFrames[0][stepIndex];
				}
				else if( actionState == 2 ) {
					if( posX <= minX ) {
						actionState = 0;
						stepIndex = 0;
					}
					else {
						stepIndex++;
						if( stepIndex == 4 ) {
							actionState = 0;
							stepIndex = 0;
						}
						posX -= 2;
					}
					frameIndex = stateFrames[1][stepIndex];
				}
				else if( actionState == 3 ) {
					stepIndex++;
					if( stepIndex == 4 ) {
						facing = -1;
						actionState = 0;
						stepIndex = 3;
					}
					frameIndex = stateFrames[2][stepIndex];
				}
				else if( actionState == 4 ) {
					stepIndex++;
					if( stepIndex == 4 ) {
						facing = 1;
						actionState = 0;
						stepIndex = 3;
					}
					frameIndex = stateFrames[3][stepIndex];
				}
				// Mode 3 shows one pose frame and returns to idle at once, while mode stays 3.
				if( actionState == 7 ) {
					if( facing == -1 )
					{
						frameIndex = stateFrames[10][0];
					}
					else
					{
						frameIndex = stateFrames[9][0];
					}
					actionState = 0;
				}
				else if( actionState == 8 ) {
					actionState = 0;
					stepIndex = 0;
					if( facing == -1 ) {
						frameIndex = stateFrames[3][0];
					}
					else {
						frameIndex = stateFrames[2][0];
					}
				}
				else if( actionState == 10 ) {
					if( facing == -1 ) {
						frameIndex = stateFrames[12][stepIndex];
					}
					else {
						frameIndex = stateFrames[11][stepIndex];
					}
					stepIndex++;
					if( stepIndex == 5 ) {
						actionState = 0;
						stepIndex = 0;
					}
				}
				// Climbing down moves 2 px per call in 4-step bursts, and mode stays 1 so further
				// down input continues. Reaching maxY ends the climb, snaps onto it and recomputes
				// ground bounds.
				if( ( actionState == 5 ) ) {
					if( maxY <= posY ) {
						actionState = 0;
						stepIndex = 0;
						mode = 0;
						// Blocks entering mode 3 and starting a climb up until paint has run five
						// more times.
						effectTimer = 2;
						if( posY != maxY ) {
							posY = maxY;
						}
						computeBounds();
						if( facing == 1 ) {
							frameIndex = stateFrames[2][0];
						}
						else {
							frameIndex = stateFrames[3][0];
						}
					}
					else {
						stepIndex++;
						if( stepIndex == 4 ) {
							actionState = 0;
							stepIndex = 0;
						}
						posY += 2;
						frameIndex = stateFrames[4][stepIndex];
					}
				}
				// Climbing up mirrors climbing down toward minY, but does not set effectTimer.
				if( actionState == 6 ) {
					if( minY >= posY ) {
						actionState = 0;
						stepIndex = 0;
						mode = 0;
						if( posY != minY ) {
							posY = minY;
						}
						computeBounds();
						if( facing == 1 ) {
							frameIndex = stateFrames[2][0];
						}
						else {
							frameIndex = stateFrames[3][0];
						}
					}
					else {
						stepIndex++;
						if( stepIndex == 4 ) {
							actionState = 0;
							stepIndex = 0;
						}
						posY -= 2;
						frameIndex = stateFrames[4][stepIndex];
					}
				}
			}
		}
	}

	/**
	 * Tile 32 at the probe point starts an upward climb. In mode 0 it snaps posX 3 px into that
	 * column (tileCol 5, cellWidth 16, offsetX 0 give 83), sets maxY to the current y and minY to
	 * 2 px above the nearest 33 higher in the column, which the scan expects to exist.
	 */
	public boolean canClimbUp() {
		if( currentTile() == 32 ) {
			if( mode == 0 ) {
				posX = tileCol * cellWidth + 3 - offsetX;
				maxY = posY;
				int scanRow = tileRow;
				while( scanRow < gridRows && tiles[tileCol][scanRow] != 33 ) {
					scanRow--;
				}
				minY = scanRow * cellHeight - 2 - offsetY;
			}
			return true;
		}
		return false;
	}

	/**
	 * Mirrors canClimbUp for tile 33: minY becomes the current y and maxY lies 2 px above the
	 * first 32 found below, with the scan stopping at gridRows if there is none.
	 */
	public boolean canClimbDown() {
		if( currentTile() == 33 ) {
			if( mode == 0 ) {
				posX = tileCol * cellWidth + 3 - offsetX;
				minY = posY;
				int scanRow = tileRow;
				while( scanRow < gridRows && tiles[tileCol][scanRow] != 32 ) {
					scanRow++;
				}
				maxY = scanRow * cellHeight - 2 - offsetY;
			}
			return true;
		}
		return false;
	}

	/**
	 * Ground bounds come from the row at the feet and the row under it. A column blocks when its
	 * feet row holds a full blocker or the row under it has no floor (0, 9, 10, 14 or 15). The
	 * left scan includes the current column; the right scan starts one column over.
	 */
	public void computeBounds() {
		int col = ( offsetX + posX ) / cellWidth;
		int row = ( offsetY + posY + headroom ) / cellHeight;
		int rowBelow = row+1;
		for( int scanCol = col; scanCol >= 0; scanCol-- ) {
			if( grid[scanCol][row] > 0 && grid[scanCol][row] < 6 || grid[scanCol][row] > 18 || grid[scanCol][rowBelow] == 0 || grid[scanCol][rowBelow] ==9|| grid[scanCol][rowBelow] ==10 || grid[scanCol][rowBelow] ==14|| grid[scanCol][rowBelow] ==15) {
				// With cellWidth 16 and offsetX 0, a blocker in column 3 gives minX 65 and one in
				// column 8 gives maxX 128-17 = 111.
				minX = scanCol * cellWidth + cellWidth - offsetX + 1;
				break;
			}
		}
		for( int scanCol = col + 1; scanCol < gridCols; scanCol++ ) {
			if( grid[scanCol][row] > 0 && grid[scanCol][row] < 6 || grid[scanCol][row] > 18 || grid[scanCol][rowBelow] == 0 || grid[scanCol][rowBelow] ==9|| grid[scanCol][rowBelow] ==10 || grid[scanCol][rowBelow] ==14|| grid[scanCol][rowBelow] ==15) {
				maxX = scanCol * cellWidth - margin - offsetX;
				break;
			}
		}
	}

	/**
	 * Samples the form's top and bottom rows in each column, scanning outward both ways from the
	 * current column; both scans include it and skip empty columns.
	 */
	public void updateHorizontalBounds() {
		int col = ( offsetX + posX ) / cellWidth;
		int topRow = ( offsetY + posY ) / cellHeight;
		int bottomRow = ( offsetY + posY + bodyHeight ) / cellHeight;
		for( int scanCol = col; scanCol >= 0; scanCol-- ) {
			sampleA = grid[scanCol][topRow];
			sampleB = grid[scanCol][bottomRow];
			if( sampleA == 0 && sampleB == 0 ) {
				continue;
			}
			if( sampleA > 0 && sampleA < 6 || sampleA > 18 || sampleB > 18 || sampleB > 0 && sampleB < 6 ) {
				minX = scanCol * cellWidth + cellWidth - offsetX;
				break;
			}
			// A partial tile in the top row blocks only while the form's top lies within the first
			// 13 px of that row.
			if( ( sampleA > 5 && sampleA < 9 || sampleA > 10 && sampleA < 14 || sampleA > 15 && sampleA < 19 ) && offsetY + posY < topRow * cellHeight + 13 ) {
				minX = scanCol * cellWidth + cellWidth - offsetX;
				break;
			}
			// A partial tile in the bottom row blocks only when the form spans two rows.
			if( ( sampleB > 5 && sampleB < 9 || sampleB > 10 && sampleB < 14 || sampleB > 15 && sampleB < 19 ) && topRow < bottomRow ) {
				minX = scanCol * cellWidth + cellWidth - offsetX;
				break;
			}
		}
		for( int scanCol = col; scanCol < gridCols; scanCol++ ) {
			sampleA = grid[scanCol][topRow];
			sampleB = grid[scanCol][bottomRow];
			if( sampleA == 0 && sampleB == 0 ) {
				continue;
			}
			if( sampleA > 0 && sampleA < 6 || sampleA > 18 || sampleB > 18 || sampleB > 0 && sampleB < 6 ) {
				// Subtracting bodyWidth keeps the whole form left of the blocker: column 10 at
				// cellWidth 16 and offsetX 0 gives 160-35-1 = 124.
				maxX = scanCol * cellWidth - bodyWidth - offsetX - 1;
				break;
			}
			if( ( sampleA > 5 && sampleA < 9 || sampleA > 10 && sampleA < 14 || sampleA > 15 && sampleA < 19 ) && offsetY + posY < topRow * cellHeight + 13 ) {
				maxX = scanCol * cellWidth - bodyWidth - offsetX - 1;
				break;
			}
			if( ( sampleB > 5 && sampleB < 9 || sampleB > 10 && sampleB < 14 || sampleB > 15 && sampleB < 19 ) && topRow < bottomRow ) {
				maxX = scanCol * cellWidth - bodyWidth - offsetX - 1;
				break;
			}
		}
	}

	/**
	 * Checks the left and right columns under the form plus one middle column, scanning up from
	 * the top row for minY and down from the bottom row for maxY, with a 3 px gap each way.
	 */
	public void updateVerticalBounds() {
		int topRow = ( offsetY + posY ) / cellHeight;
		int col = ( offsetX + posX ) / cellWidth;
		int rightCol = ( offsetX + posX + bodyWidth ) / cellWidth;
		// The middle column is col+1 only when the form spans at least three columns; otherwise it
		// repeats col.
		int midCol = col;
		if( rightCol - 1 > col ) {
			midCol = col + 1;
		}
		for( int scanRow = topRow; scanRow >= 0; scanRow-- ) {
			tileA = grid[col][scanRow];
			tileB = grid[rightCol][scanRow];
			tileC = grid[midCol][scanRow];
			if( tileA == 0 && tileB == 0 && tileC == 0 ) {
				continue;
			}
			if( tileA > 0 && tileA < 6 || tileB > 0 && tileB < 6 || tileA > 18 || tileB > 18 || tileC > 18 || tileC > 0 && tileC < 6 ) {
				minY = scanRow * cellHeight + cellHeight - offsetY + 3;
				break;
			}
			if( tileA > 5 && tileA < 9 || tileA > 10 && tileA < 14 || tileA > 15 && tileA < 19 ) {
				// Partial tiles count as solid for the first 13 px of their row, so the form may
				// stop just under that part.
				minY = scanRow * cellHeight + 13 - offsetY + 3;
				break;
			}
			if( tileB > 5 && tileB < 9 || tileB > 10 && tileB < 14 || tileB > 15 && tileB < 19 ) {
				minY = scanRow * cellHeight + 13 - offsetY + 3;
				break;
			}
			if( tileC > 5 && tileC < 9 || tileC > 10 && tileC < 14 || tileC > 15 && tileC < 19 ) {
				minY = scanRow * cellHeight + 13 - offsetY + 3;
				break;
			}
		}
		int belowRow = ( offsetY + posY + bodyHeight ) / cellHeight;
		for( int scanRow = belowRow; scanRow < gridRows; scanRow++ ) {
			tileA = grid[col][scanRow];
			tileB = grid[rightCol][scanRow];
			tileC = grid[midCol][scanRow];
			if( tileA == 0 && tileB == 0 && tileC == 0 ) {
				continue;
			}
			if( tileA > 0 && tileA < 6 || tileB > 0 && tileB < 6 || tileA > 18 || tileB > 18 || tileC > 18 || tileC > 0 && tileC < 6 ) {
				// Any blocker below, full or partial, stops the form's bottom 3 px above that
				// row's top.
				maxY = scanRow * cellHeight - bodyHeight - offsetY - 3;
				break;
			}
			if( tileA > 5 && tileA < 9 || tileA > 10 && tileA < 14 || tileA > 15 && tileA < 19 ) {
				maxY = scanRow * cellHeight - bodyHeight - offsetY - 3;
				break;
			}
			if( tileB > 5 && tileB < 9 || tileB > 10 && tileB < 14 || tileB > 15 && tileB < 19 ) {
				maxY = scanRow * cellHeight - bodyHeight - offsetY - 3;
				break;
			}
			if( tileC > 5 && tileC < 9 || tileC > 10 && tileC < 14 || tileC > 15 && tileC < 19 ) {
				maxY = scanRow * cellHeight - bodyHeight - offsetY - 3;
				break;
			}
		}
	}

	/**
	 * Tests whether the form can turn back into the walking sprite by looking one row below its
	 * bottom row in the left, middle and right columns. On true, the landing spot is in
	 * savedX/savedY.
	 */
	public boolean checkClimbTarget() {
		int footRow = ( offsetY + posY + cellHeight + bodyHeight ) / cellHeight;
		int leftCol = ( offsetX + posX ) / cellWidth;
		int rightCol = ( offsetX + posX + bodyWidth ) / cellWidth;
		int midCol = leftCol;
		boolean leftBlocked = false;
		boolean rightBlocked = false;
		boolean midBlocked = false;
		if( rightCol - 1 > leftCol ) {
			midCol = leftCol + 1;
		}
		// Values 1–8, 11–13 and 16 and above count as ground here.
		if( grid[leftCol][footRow] > 0 && grid[leftCol][footRow] < 6 || grid[leftCol][footRow] > 18 || grid[leftCol][footRow] > 5 && grid[leftCol][footRow] < 9 || grid[leftCol][footRow] > 10 && grid[leftCol][footRow] < 14 || grid[leftCol][footRow] > 15 && grid[leftCol][footRow] < 19 ) {
			leftBlocked = true;
		}
		if( grid[rightCol][footRow] > 0 && grid[rightCol][footRow] < 6 || grid[rightCol][footRow] > 18 || grid[rightCol][footRow] > 5 && grid[rightCol][footRow] < 9 || grid[rightCol][footRow] > 10 && grid[rightCol][footRow] < 14 || grid[rightCol][footRow] > 15 && grid[rightCol][footRow] < 19 ) {
			rightBlocked = true;
		}
		if( midCol != leftCol ) {
			if( grid[midCol][footRow] > 0 && grid[midCol][footRow] < 6 || grid[midCol][footRow] > 18 || grid[midCol][footRow] > 5 && grid[midCol][footRow] < 9 || grid[midCol][footRow] > 10 && grid[midCol][footRow] < 14 || grid[midCol][footRow] > 15 && grid[midCol][footRow] < 19 ) {
				midBlocked = true;
			}
		}
		if( leftBlocked || rightBlocked || midBlocked ) {
			// With footRow 10, cellHeight 16 and offsetY 0 this gives 133, so the 25 px sprite
			// ends 2 px above the row top.
			savedY = footRow * cellHeight - headroom - 2 - offsetY;
		}
		// With ground under the left and middle columns, or under left and right when there is no
		// separate middle, the 17 px sprite is centred under the form at (35-17)/2 = 9 px in.
		if( midCol != leftCol && leftBlocked && midBlocked || midCol == leftCol && leftBlocked && rightBlocked ) {
			savedX = posX + ( bodyWidth - margin ) / 2;
			return true;
		}
		// Otherwise it lands at the left edge of one supported column; other patterns, such as
		// ground only left and right of an empty middle, return false.
		int targetCol = -1;
		if( midCol != leftCol ) {
			if( leftBlocked && !rightBlocked && !midBlocked ) {
				targetCol = leftCol;
			}
			else if( !leftBlocked && !rightBlocked && midBlocked ) {
				targetCol = midCol;
			}
			else if( !leftBlocked && rightBlocked && midBlocked ) {
				targetCol = midCol;
			}
			else if( !leftBlocked && rightBlocked && !midBlocked ) {
				targetCol = rightCol;
			}
		}
		else if( leftBlocked && !rightBlocked ) {
			targetCol = leftCol;
		}
		else if( !leftBlocked && rightBlocked ) {
			targetCol = rightCol;
		}
		if( targetCol != ( -1 ) ) {
			savedX = targetCol * cellWidth + 1 - offsetX;
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Moves the sprite left by inset (35-17)/2 = 9 so the form is centred on it. If the left edge
	 * is under 9 px into its column and the column to the left is not empty, it moves only to the
	 * column edge. If the next column right is a full blocker, it pulls back until the form ends 1
	 * px short of the current column's right edge.
	 */
	public void snapToWall() {
		int row = ( offsetY + posY ) / cellHeight;
		int col = ( offsetX + posX ) / cellWidth;
		int inset = ( bodyWidth - margin ) / 2;
		int innerX = offsetX + posX - col * cellWidth;
		if( innerX >= inset ) {
			posX -= inset;
		}
		else if( grid[col - 1][row] == 0 ) {
			posX -= inset;
		}
		else {
			posX -= innerX;
		}
		if( grid[col + 1][row] > 0 && grid[col + 1][row] < 6 || grid[col + 1][row] > 18 ) {
			int overhang = offsetX + posX + bodyWidth - ( col * cellWidth + cellWidth );
			if( overhang > 0 ) {
				posX = posX - overhang - 1;
			}
		}
	}

	/**
	 * Probes tiles 8 px into the sprite and just under its feet, storing the cell in
	 * tileCol/tileRow as a side effect.
	 */
	public byte currentTile() {
		tileCol = ( offsetX + posX + probeOffset ) / cellWidth;
		tileRow = ( offsetY + posY + headroom ) / cellHeight;
		return tiles[tileCol][tileRow];
	}

	/**
	 * Sets mode 5, which update turns into mode 4 on an input of 5 when the bounds leave room.
	 */
	public void startFalling() {
		mode = 5;
	}

	/**
	 * Returns to mode 0, starts the five-step sequence from stateFrames rows 11/12 and recomputes
	 * ground bounds.
	 */
	public void reset() {
		mode = 0;
		stepIndex = 0;
		actionState = 10;
		computeBounds();
	}

	/**
	 * Moves the sprite vertically without recomputing any bounds.
	 */
	public void shiftY( int delta ) {
		posY += delta;
	}
}
