import javax.microedition.lcdui.Image;

/**
 * The board holds 56 ints, 8 columns by 7 rows, indexed row * 8 + column. The low 4 bits are the
 * tile type, and types 13 and above never match.
 */
public final class Minigame {

	public byte mode = 1;
	private int adjacentCount = 0;
	private int[] candidateCells;
	private int animTimer = 0;
	private int frameCount = 0;
	private boolean autoStart;
	private boolean[] cellAnimating;
	private int[] bounds;
	private boolean boardDirty = false;
	private boolean active = false;
	private boolean visible = false;
	private boolean ready = false;
	private boolean finished = false;
	private boolean endFlag = false;
	private boolean doneFlag = false;
	private int bonusLevel;
	public Panel topPanel;
	public Panel middlePanel;
	public Panel bottomPanel;
	private byte phase;
	public byte state;
	public byte currentAction;
	private Picture[] pictures;
	private Picture activeSprite;
	private Picture auxPicture;
	private byte lastDirection = -1;
	private byte hoverCol = -1;
	private int cursorIndex;
	private int lastMoveIndex;
	private int progress;
	private int accumulator;
	public byte levelId;
	private int[] cellHistory;
	private int fromCell;
	private int cursorCell;
	private static final byte[] progressSteps = {7, 8, 10};
	private static final byte[] cumulativeCosts = {3, 8, 15, 24, 35};
	/**
	 * Index steps for down, up, right and left on the 8-wide board.
	 */
	private static final byte[] dirDeltaX = {8, -8, 1, -1};
	/**
	 * Index steps for right, left, down and up. collectChain relies on the first two being
	 * horizontal.
	 */
	private static final byte[] dirDeltaY = {1, -1, 8, -8};
	private static final int[] flagMasks = {16384, 12288, 20480, 32768};
	private int[] board;
	/**
	 * Same values as flagMasks in reverse order: flagBits[d] equals flagMasks[3 - d].
	 */
	private static final int[] flagBits = {32768, 20480, 12288, 16384};
	private short[] shapeCodes;
	private Animator[] animations2;
	private int[] difficultyParams;

	/**
	 * Sprites taller than 40 are raised by the excess: a height of 52 draws at dy - 12.
	 */
	final private void scrollView( int dy ) {

		int overflow;
		if( ( overflow = ((Image) activeSprite.image).getHeight() - 40 ) > 0 )
			dy -= overflow;

		Renderer.draw( activeSprite , 0 , dy );
	}
	
	final private void spawnTile() {
	       
	    // Until save bit 4 or 5 is set, a pending flag first switches to state 50 or 51, keeping
	    // the old state in currentAction.
	    if( endFlag && !Util.hasFlag( Game.instance.saveBits , 4 ) ) { currentAction = state; setState( (byte) 50 ); }
		if( doneFlag && !Util.hasFlag( Game.instance.saveBits , 5 ) ) { currentAction = state; setState( (byte) 51 ); }
	    
		int rndTile;
		
	    // The cursor cell is tried first, then the previous cursor cell. A pending doneFlag places
	    // 7 before endFlag's 11, and the method returns once both are placed.
	    if( ( board[cursorCell] & 15 ) <= 5 && cellHistory[cursorCell] == 0 ) {
	    	if( doneFlag ) {
	    		board[cursorCell] = 7;
	    		doneFlag = false;
	    	} else {
	    		board[cursorCell] = 11;
	    		endFlag = false;
	    	}
	    	if( !doneFlag && !endFlag )
	    		return;
	    }
	    if( ( board[fromCell] & 15 ) <= 5 && cellHistory[fromCell] == 0 ) {
	    	if( doneFlag ) {
	    		board[fromCell] = 7;
	    		doneFlag = false;
	    	} else {
	    		board[fromCell] = 11;
	    		endFlag = false;
	    	}
	    	if( !doneFlag && !endFlag ) 
	    		return;
	    }

	    // Needs at least one cell below 7 whose history is not 14, or this loop never ends.
	    do { 
	    	rndTile = RandomUtil.range( 0 , 56 - 1 );
	    } while( board[rndTile] >= 7 || cellHistory[rndTile] == 14 );
	    	
	    if( doneFlag ) {
	    	board[rndTile] = 7;
	    	doneFlag = false;
	    } else {
	    	board[rndTile] = 11;
	    	endFlag = false;
			}
	}
	
	private void randomizeBoard() {
		
		for( int i = 0; i < 56; ++i ) {
			do {
				// Cells are filled in index order, so formsTriple only needs the cells to the left
				// and above.
				board[i] = RandomUtil.range( 1 , difficultyParams[6] );
			} while( formsTriple( i ) );
		}	
	}
	
	private boolean formsTriple( int idx ) {

		int cnt = 1;
		int x = idx;
		
		// Compares whole cell values, so equal types with different flags don't count.
		if( board[idx] == 14 )
			return false;
		
		while( column( x ) > 0 ) {
			if( board[idx] == board[--x] ) {
				if( ++cnt == 3 )
					return true;
			} else {
				cnt = 1;
				break;
			}
		}
		
		while( (x = idx) - 8 >= 0 && (board[idx] == board[x-8]) && ++cnt != 3 )
			idx = x - 8;

		return cnt == 3;
	}
	
	private void trySwap( int idx0 , int idx1 ) {
		
		int tmp = board[idx0];
		board[idx0] = board[idx1];
		board[idx1] = tmp;
		int dmg0, dmg1;
		
		adjacentCount = 0;
		dmg0 = collectChain( idx0 );
		if( candidateCells[0] != -1 ) {
			++adjacentCount;
			markChainTiles();
		} else
			dmg0 = 0;
		
		// markChainTiles must already have run for idx0, because this call overwrites
		// candidateCells.
		dmg1 = collectChain( idx1 );
		if( candidateCells[0] != -1 ) {
			++adjacentCount;
			markChainTiles();
		} else
			dmg1 = 0;
		
		// The larger chain goes first. 5 or more sets doneFlag, exactly 4 sets endFlag.
		if( dmg0 < dmg1 ) {
			int swap = dmg0;
			dmg0 = dmg1;
			dmg1 = swap;
		}
		
		if( dmg0 != 0 ) { // Match happened
			
			doneFlag = endFlag = false;
			if( dmg0 >= 4 ) {
				if( dmg0 >= 5 )
					doneFlag = true;
				else
					endFlag = true;
			}

			animTimer = 0;
			if( !Util.hasFlag( Game.instance.saveBits , 2 ) ) {
				levelId = 0;
				currentAction = 17;
				setState( (byte) 40 );
			} else
				setState( (byte) 17 );
			advanceProgress( dmg0 + dmg1 );

		} else { // No match, revert board
			
			int cell = board[idx0];
			board[idx0] = board[idx1];
			board[idx1] = cell;	
		}
	}
	
	/**
	 * A total of 6 becomes 3, adding 10 to progress and 24 to accumulator. Totals of 3 or less add
	 * 7 and 3. Progress within 5 of 100 snaps to 100.
	 */
	private void advanceProgress( int dmg ) {
		
		dmg -= 3;
		
		if( dmg < 0 )
			dmg = 0;
		else if( dmg > 4 )
			dmg = 4;
		
		progress += ( dmg >= 2 ? progressSteps[2] : progressSteps[dmg] );
		accumulator += cumulativeCosts[dmg];
	
		if( progress + 5 >= 100 ) {
			progress = 100;
			if( !Util.hasFlag( Game.instance.saveBits , 1 ) ) levelId = -1;
			if( bonusLevel == 0 ) bonusLevel = 100;
		}
	}
	
	/**
	 * Numbers a path in cellHistory from 1 upward, starting at startCell. It takes seven downward
	 * steps plus sideways detours paid from rndLength, and returns the last number used, which is
	 * the path length.
	 */
	private int buildRunLengths( int startCell ) {
		
		int rndLength, runLength, runCount = 0, rndLast = startCell, cnt = 1;
		animTimer = 0;
		
		for( int i = 0; i < 56; ++i )
			cellHistory[i] = 0;
		
		// Widens a narrow high range: max 24 and min 22 give min 19.
		if( difficultyParams[5] > 20 && ( difficultyParams[5] - difficultyParams[4] < 3 ) )
			difficultyParams[4] = difficultyParams[5] - 5;
		
		// Seven cells of the budget go to the downward steps.
		rndLength = RandomUtil.range( 
				difficultyParams[4] , 
				difficultyParams[5]
						) - 7;
		
		while( runCount < 7 ) {
			if( 7 - runCount > 3 && rndLength < 8 )
				if( animTimer == 0 )
					runLength = RandomUtil.range( 0 , 2 );
				else 
					runLength = RandomUtil.range( 2 , 3 );
			else if( 7 - runCount > 2 )
				if( animTimer == 0 )
					runLength = RandomUtil.range( 1 , 2 );
				else
					runLength = 2;
			else
				runLength = 1;
				
			++animTimer;

			// Walk down
			while( runLength-- != 0 ) 	{
				cellHistory[rndLast] = cnt++;
				rndLast += 8;
				++runCount;
			}
			// The sideways target is drawn from row runCount, which is rndLast's row only when
			// startCell is in row 0. There is no detour on the last row or once the budget is
			// spent.
			if( rowFromBottom(rndLast) > 0 && rndLength > 0 ) {
				// Walk sideways within the current row
				int next;
				do { 
					next = RandomUtil.range( runCount * 8 , runCount * 8 + 8 - 1 );
				} while( next == rndLast );
				
				if( next > rndLast ) 
					for( ; next > rndLast && rndLength > 0; ++rndLast, --rndLength ) cellHistory[rndLast] = cnt++;
				else
					for( ; rndLast > next && rndLength > 0; --rndLast, --rndLength ) cellHistory[rndLast] = cnt++;
			}
		}
	
		return --cnt;
	}	
	
	private boolean hasMatchInRow( int row ) {
		
		boolean match = false;
		int up, dn, flags, other;

		for( int i = 0; i < 8; ++i ) {
			// Pivot and partner go to lastDirection and hoverCol. After the scan, lastDirection
			// holds the larger index and hoverCol is 1 for vertical, 0 for horizontal, or -1 for
			// none.
			lastDirection = (byte)( up = ( row * 8 ) + i ); // pivot
			dn = up + 1;
			up -= 8;
			
			if( isInnerLeft( flags = board[up+8] ) ) {
				
				// row != 0 keeps up inside the board, and i < 7 below keeps dn in the same row.
				if( row != 0 ) {
					if( isInnerLeft( other = board[hoverCol = (byte)up] ) ) {
						
						board[up+8]  = other;
						board[up] = flags;
						
						if( collectChain( up + 8 ) + collectChain( up ) > 0 )
							match = true;
						
						// Undoes the trial swap so the board is left unchanged.
						board[up+8] = flags;
						board[up] = other;
					}
				}

				if( !match && i < 7 ) {
					
					if( isInnerLeft( other = board[hoverCol = (byte)dn] ) ) {
						
						board[up+8]  = other;
						board[dn] = flags;
						
						if( collectChain( up + 8 ) + collectChain( dn ) > 0 )
							match = true;
						
						board[up+8] = flags;
						board[dn] = other;
					}											
				}
			} else if( isSpecialColumn( flags ) ) {
				match = true;
				lastDirection = -1;
				hoverCol = -1;
			}

			if( match )
				break;
		}

		if( match ) {
			if( lastDirection == -1 )
				return match;
			if( lastDirection < hoverCol ) {
				flags = lastDirection;
				lastDirection = hoverCol;
				hoverCol = (byte)flags;
			}
			if( lastDirection - 8 == hoverCol )
				hoverCol = 1; // Vertical exchange
			else
				hoverCol = 0;
		} else {
			lastDirection = hoverCol = -1;
		}
	
		return match;
	}

	/**
	 * Gathers the run through idx into candidateCells, with the seed at [0], and returns its size;
	 * 0 means no match. A row needs two same-type neighbours beside the seed and a column two
	 * above or below, so 14 slots fit a full row plus a full column: 1 + 7 + 6.
	 */
	private int collectChain( int idx ) {
		
		int cnt;
		int tile = 0;

		candidateCells[0] = idx;
		for( int i = 1; i < 14; ++i )
			candidateCells[i] = -1;

		bounds[3] = 0;
		bounds[2] = 55;
		bounds[1] = idx / 8 * 8;
		bounds[0] = bounds[1] + 7;

		if( ( board[idx] & 15 ) >= 13 ) // special block types don't match
			candidateCells[cnt = 0] = -1;
		else {
			
			candidateCells[cnt = 1] = idx;
			
			for( int dir = 0 ; dir < dirDeltaY.length ; ++dir ) {
				
				// Fewer than two horizontal neighbours drops the row part and restarts the count
				// at the seed.
				if( dir == 2 ) { // finished checking horizontally
					if( candidateCells[2] == -1 ) {
						candidateCells[1] = -1;
						cnt = 1;
					}
					tile = 0;					
				}

				for( int cell = idx;
						dirDeltaY[dir] < 0 ? 
								( cell += dirDeltaY[dir]) >= bounds[dir] : 
									( cell += dirDeltaY[dir] ) <= bounds[dir] ; 
											) {
										// Same type as the seed cell
					if( ( board[cell] & 15 ) == ( board[idx] & 15 ) && isInnerLeft( board[cell] ) ) {
						candidateCells[cnt] = cell;
						++cnt;
						++tile;
					} else
						break;
				}
			}
			
			if( tile == 1 ) // A single vertical neighbour is no match
				candidateCells[--cnt] = -1;
			
			if( candidateCells[2] == -1 ) { // Fewer than three cells
				candidateCells[0] = candidateCells[1] = -1;
				cnt = 0;
			} else 
				for( int i = cnt; i < 14; ++i )
					candidateCells[i] = -1;
		}

		return cnt;
	}
	
	private void updateShape( int cell ) {
		
		byte sum = 0;
		short shape = 0;

		for( byte i = 0, touches = 0; i < dirDeltaX.length ; ++i )
			if( !canCrossEdge( cell , dirDeltaX[i] ) && 
				((( board[cell + dirDeltaX[i]] & 15 ) == 13 ) || ( ( board[cell + dirDeltaX[i]] & 15 ) == 14 ) || ( board[cell + dirDeltaX[i]] & 0xf0 ) == 0xe0 ) ){

				// An opposite neighbour would cancel the sum, so it is skipped. Down then up keeps
				// 8, the straight shape 1; left plus up gives -9, shape 2.
				if( sum + dirDeltaX[i] != 0 )
					sum += dirDeltaX[i];
				if( ++touches >= 2 )
					break;
			}
		
		// The first path cell acts as if joined from above: a lone right neighbour gives 1 - 8 =
		// -7, shape 3.
		if( cellHistory[cell] == 1 ) // First cell of the path
			if( sum != -8 && sum != 8 )
				sum -= 8;
		
		switch( sum ) {
		
			case -1:
			case 1:
				shape = 0;
				break;
			case -8:
			case 8:
				shape = 1;
				break;
			case -9:
				shape = 2;
				break;
			case -7:
				shape = 3;
				break;
			case 9:
				shape = 4;
				break;
			case 7:
				shape = 5;
				break;
			default:
				return;
		}
		
		shapeCodes[cellHistory[cell]] = shape;
	}
	
	private boolean markChainTiles() {
		
		int cell = 0, candidate = 0;
		int marked = 0;
		int dir = 0;
		
		for( int[] tmp = candidateCells; candidate < tmp.length && (cell = tmp[candidate]) != -1; ++candidate ) {
			
			if( cellHistory[cell] > 0 ) {
				
				// 0xe0 is added only once per cell. Path cells also refresh their own shape and
				// their path neighbours'.
				if( ( board[cell] & 0xf0 ) != 0xe0 )
					board[cell] = ( board[cell] + 0xe0) | 0x1000;
				
				updateShape( cell );
				for( dir = 0 ; dir < dirDeltaX.length ; ++dir )
					if( !canCrossEdge( cell , dirDeltaX[dir] ) && isSpecialTile( board[cell+dirDeltaX[dir]] ) )
						updateShape( cell+dirDeltaX[dir] );
			} else if( cellHistory[cell] == 0 ) {
				board[cell] |= 0x1000;
				++marked;
			} else 
				break;
		}
		
		// Clears the chain when no off-path cell was marked.
		if( marked == 0 )
			candidateCells[0] = -1;
		
		return false;
	}
	
	private void resolveFlags() {

		byte dir = 0;
		int offs;
		int flag, flag0 , flag1 , center;
		
		// First pass
		for( ; dir < dirDeltaY.length ; ++dir ) {
			pathFinder.setDirection( -dirDeltaY[dir] );
			flag = flagMasks[dir];
			do {
				center = pathFinder.current();
				
				if( isLeftColumn( board[center] ) && ( board[center] & 0xf000 ) == flag ) {
					pathFinder.start();
					offs = 0;
					do {
						flag1 = pathFinder.current();
						if( ( board[flag1] & 15 ) >= 13 )
							offs = 0;
						else if( isSpecialColumn( board[flag1] ) )
							++offs;
						else if( ( board[flag1] & 0xf000 ) == flag ) {
							if( !isLeftColumn( board[flag1] ) ) {
								// Moves the first same-flag cell that fails isLeftColumn into
								// center, adding 0x100000 per cell passed, and leaves only the
								// flag behind.
								board[center] = board[flag1] + 0x100000 * offs;
								board[flag1] = flag;
								break;
							}
							++offs;
						}
					} while( pathFinder.advance() >= 0 );
					pathFinder.finish();
				}
			} while( pathFinder.advance() != -1 );
		}

		// Second pass
		for( dir = 0 ; dir < dirDeltaY.length ; ++dir ) {
			
			pathFinder.setDirection( dirDeltaY[dir] );
			flag = flagMasks[dir];
			
			do {
				pathFinder.start();
				flag0 = 0;
				do {
					center = pathFinder.current();
					flag0 = ( isLeftColumn( board[center] ) && ( board[center] & 0xf000 ) == flag ) ||	isSpecialColumn( board[center] ) ? flag0 + 1 : flag0 ;
				} while( pathFinder.advance() >= 0 );
				pathFinder.finish();
				do {
					center = pathFinder.current();
					if( isLeftColumn( board[center] ) && ( board[center] & 0xf000 ) == flag ) {
						// A still-flagged cell gets a random type, keeps its flag, and adds
						// 0x100000 per cell counted in this line.
						board[center] = RandomUtil.range( 1 , difficultyParams[6] ) + flag + 0x100000 * flag0;
					}  else if( isSpecialColumn( board[center] ) && flag0 > 0 ) {
						--flag0;
					}
				} while( ( flag1 = pathFinder.advance() ) >= 0 );
			} while( flag1 != -1 );
		}
	}
	
	private void applyFlagBits() {
		
		int cell = 0, dir = 0, moveDelta;
		boolean preferHorizontal = column( cursorIndex ) >= 4;
		boolean directionHorizontal = true;
		
		autoStart = false;
		bounds[0] = 56;
		bounds[1] = -1;
		
		// Only deltas -1, 1 and 8 (larger ones are capped to 8) pick a direction. Any other delta
		// leaves flagged cells unchanged.
		if( ( moveDelta = cursorIndex - lastMoveIndex ) > 8 ) moveDelta = 8;
		for( int i = 0; i < 56; ++i ) {
			cellAnimating [0] = cellAnimating[1] = cellAnimating[2] = cellAnimating[3] = true;
			bounds[2] = (i/8)*8+8;
			bounds[3] = (i/8)*8-1;
			
			// Only cells whose bits 12 to 15 are exactly 0x1000 get a direction.
			if( ( board[i] & 0xf000 ) == 0x1000 ) {
				autoStart = true;
				// A direction stays open while its path to the edge is free
				for( dir = 0; dir < 4 ; ++dir ) 
					for( cell = i + dirDeltaX[dir] ; cellAnimating[dir] && ( dirDeltaX[dir] < 0 ? cell > bounds[dir] : cell < bounds[dir] ) ; cell += dirDeltaX[dir] )
						if( ( board[cell] & 15 ) >= 13 )
							cellAnimating[dir] = false;

				// Test hint direction
				if( directionHorizontal ) {
					switch( moveDelta ) {
						case -1:
							if( i - i/8*8 > cursorIndex - cursorIndex / 8 * 8 )
								directionHorizontal = false;
							break;
						case 1:
							if( i / 8 * 8 + 8 - i > cursorIndex / 8 * 8 + 8 - cursorIndex )
								directionHorizontal = false;
							break;
						case 8:
							if( i /8 < cursorIndex / 8 )
								directionHorizontal = false;
							break;
					}
				}
				
				boolean down = cellAnimating[0], up = cellAnimating[1], right = cellAnimating[2], left = cellAnimating[3];
				dir = -1;
				switch( moveDelta ) {
				
					case -1:
						if( directionHorizontal ) {
							if( up ) 	     	 dir = 1;
							else if( down )  	 dir = 0;
							else if( left )  	 dir = 3;
							else if( right ) 	 dir = 2;
						} else {
							if( left )     		 dir = 3;
							else if( down )  	 dir = 0;
							else if( right ) 	 dir = 2;
							else if( up ) 	 	 dir = 1;
						}
						break;
					case 1:
						if( directionHorizontal ) {			
							if( up ) 	   		 dir = 1;
							else if( down )  	 dir = 0;
							else if( right ) 	 dir = 2;
							else if( left )  	 dir = 3;
						} else {
							if( right )     	 dir = 2;
							else if( down )  	 dir = 0;
							else if( left )  	 dir = 3;
							else if( up ) 	 	 dir = 1;
						}
						break;
					case 8:
						if( directionHorizontal ) {
							if( preferHorizontal && right )        dir = 2;
							else if( !preferHorizontal && left )   dir = 3;
							else if( right ) 	 dir = 2;
							else if( left )  	 dir = 3;
							else if( down )  	 dir = 0;
							else if( up ) 	 	 dir = 1;
						} else {
							if( down )        	 dir = 0;
							else if( right )  	 dir = 2;
							else if( left )   	 dir = 3;
							else if( up ) 	 	 dir = 1;
						}
						break;
				}
				if( dir != -1 ) {
					// Replaces the cell with the direction bit alone, then marks types 1 to 6 up
					// to the edge. Both edge bounds are exclusive.
					board[cell = i] = flagBits[dir];
					while( (dirDeltaX[dir] < 0 ? cell > bounds[dir] : cell < bounds[dir]) ) {
						if( ( board[cell] & 15 ) != 0 && (board[cell] & 15) < 7 )
							board[cell] = board[cell] | flagBits[dir];
						cell += dirDeltaX[dir];
					} 	
				}
			}
		}
	}

	/**
	 * Steps the cursor marker (13) onto the next path cell, a 14 whose history is one higher,
	 * trying right, then left, then down. State 61 stays if none fits.
	 */
	private void tryMoveAdjacent() {
		
		// Advance the cursor to the next cell of its path
		
		setState( (byte) 61 ); 
		
		// First, check the cell to the right
		if( columnFromRight( cursorIndex ) > 0 && ( board[cursorIndex+1] & 15 ) == 14 && 
				cellHistory[cursorIndex] + 1 == cellHistory[cursorIndex+1] ) {
			if( animations2[0].animationId != 7 )
				animations2[0].setAnimation( 7 , true , true );
			board[cursorIndex+1] = 13;
			board[cursorIndex] = 14;
			lastMoveIndex = cursorIndex;
			++cursorIndex;
			animTimer = 0;
			
			setState( (byte) 7 );
			
		} else if( column( cursorIndex ) > 0 && ( board[cursorIndex-1] & 15 ) == 14 && 
				cellHistory[cursorIndex] + 1 == cellHistory[cursorIndex-1] ) {
			if( animations2[0].animationId != 6 )
				animations2[0].setAnimation( 6 , true , true );
			board[cursorIndex-1] = 13;
			board[cursorIndex] = 14;
			lastMoveIndex = cursorIndex;
			--cursorIndex;
			animTimer = 0;
			setState( (byte) 7 );
			
		} else if( cursorIndex + 8 < 56 && ( board[cursorIndex+8] & 15 ) == 14 && 
				cellHistory[cursorIndex] + 1 == cellHistory[cursorIndex+8] ) {
			if( animations2[0].animationId != 5 )
				animations2[0].setAnimation( 5 , true , true );
			board[cursorIndex+8] = 13;
			board[cursorIndex] = 14;
			lastMoveIndex = cursorIndex;
			cursorIndex += 8;
			animTimer = 0;
			setState( (byte) 7 );
		}
	}
	
	private void handleKeyInput() {
		
		if( Input.keyCode == -6 ) {
			setState( (byte) 19 );
			return;
		}
		
		// Moves wrap around: up from row 0 goes to row 6, and left from column 0 goes to column 7
		// of the same row. fromCell keeps the previous cell.
		switch( Input.pressedKey ) {
			case 16: /* up */    if( row( cursorCell ) - 1 > -1 ) { fromCell = cursorCell; cursorCell -= 8; boardDirty =  true; } else { fromCell = cursorCell; cursorCell = 6 * 8 + column( cursorCell );  boardDirty =  true; } break;
			case 8:  /* down */  if( row( cursorCell ) + 1 < 7 ) { fromCell = cursorCell; cursorCell += 8; boardDirty =  true; } else { fromCell = cursorCell; cursorCell = column( cursorCell ); boardDirty =  true; } break;
			case 4:  /* left */  if( column( cursorCell ) - 1 > -1 ) { fromCell = cursorCell; --cursorCell; boardDirty =  true; } else {  fromCell = cursorCell; cursorCell = cursorCell + 8 - 1; boardDirty =  true; }  break;
			case 2:  /* right */ if( column( cursorCell ) + 1 < 8 ) { fromCell = cursorCell; ++cursorCell; boardDirty =  true; } else {  fromCell = cursorCell; cursorCell = cursorCell - 8 + 1;  boardDirty =  true; } break;
			// Cycles the type and clears the flag bits, so 15 becomes 0.
			case 64: ++board[cursorCell]; board[cursorCell] &= 15; break;
		}
	}	
}
