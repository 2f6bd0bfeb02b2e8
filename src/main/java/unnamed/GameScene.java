/*
 * Runs a timing game on three concentric rings of node slots (8, 16 and 20) around the screen
 * centre, after a loading phase. Each running frame, update moves the marker of every moving ring
 * forward one slot and moves the active ring's highlighted target back one, at half speed on
 * difficulty 0. A confirm press freezes the active ring, and after a short countdown a marker on
 * the target solves that ring and passes play inward, while a miss costs one of three lives. paint
 * redraws everything only when needsRepaint is set, and otherwise repaints just markers, trails
 * and the highlight using frames of one sprite strip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Scene bermainnya
public final class GameScene implements Scene 
{
    /**
     * nodeSize is one frame of the three-frame strip in image 10; highlightSize is the width of
     * image 11. Both are set when loading ends.
     */
    public int nodeSize;
    public int iconX, iconY;
    public int highlightSize;
    public boolean needsRepaint;
    public boolean waiting;
    /**
     * update sets this to 10 on a freeze and checks once it drops below 0, i.e. on the 11th frame.
     */
    public int countdown;
    public int state;
    private boolean loading;
    /**
     * The target moves when stepCounter reaches stepLimit and the markers move when phaseCounter
     * reaches phaseLimit. Both counters then restart at 0, so with limit 2 both move every second
     * frame.
     */
    private int stepCounter;
    private static int stepLimit = 1;
    private int phaseCounter;
    private static int phaseLimit = 1;

    public GameScene()
    {
        this.needsRepaint = true;
        this.waiting = false;
        this.countdown = 1;
        this.state = 6666;
        this.loading = true;
        this.finished = false;
        this.stepCounter = 0;
        
        // Limits are static, so they follow the difficulty in force when the latest scene was
        // built.
        GameScene.stepLimit = ((GameScene.difficulty == 0) ? 2 : 1);
        GameScene.phaseLimit = ((GameScene.difficulty == 0) ? 2 : 1);
        
    	final short[] seqStream;
    	if( false == GameContext.isSequenceValid( seqStream = GameContext.readSequence("/seq.bin", 31) ) )
    	{
    		GameContext.clearState();
        	GameContext.setSequence( seqStream );
    		SceneManager.sequenceActive = true;
    		this.loading = true;
    	}
    	
        GameContext.sceneStarted = true;
	
		GameCanvas.clearSoftKeys();
    }
    /**
     * Requests a full redraw and, unless paused, sets labels 210 and 4 while running, or only
     * label 3 in either end state.
     */
    public final void refreshSoftKeys()
    {
        this.needsRepaint = true;
		if( false == GameContext.paused )
		{
			switch( this.state )
			{
			default:
				GameCanvas.clearSoftKeys();
				GameCanvas.setSoftKey( 210, 0 );
		        GameCanvas.setSoftKey( 4, 1 );		        
				break;
			case 6668:
			case 6667:
				GameCanvas.clearSoftKeys();
				GameCanvas.setSoftKey( 3, 0 );
				break;
			}
		}    	
    }
    public final boolean isFinished()
    {
        return this.finished;
    }
    
    public final int getState()
    {
        return this.state;
    }

    // 6666: running, 6667: all rings solved, 6668: out of lives
    public final void setState( final int state )
    {
        // Only 6666 requests a redraw; both end states clear the labels, and 6668 then puts label
        // 3 back on position 0.
        this.state = state;
        switch(this.state)
        {
	        case 6666:
	        	this.needsRepaint = true;
	            break;
	        case 6667:
				GameCanvas.clearSoftKeys();
				break;
	        case 6668:
				GameCanvas.clearSoftKeys();
				GameCanvas.setSoftKey( 3, 0 );
				break;
    		default:
    			break;
        }
    }
    
    public int lives;
    /**
     * animating, flip, flipCount and frameInFlip drive the end flash: all rings alternate between
     * frames 2 and 1, flipping every 4 frames and stopping after 8 flips, i.e. 32 frames.
     */
    public boolean animating;
    public boolean flip = true;
    public int flipCount;
    public int frameInFlip;

    /**
     * Offsets from the centre for the inner, middle and outer ring. They are scaled and shifted to
     * screen coordinates in place when loading ends, so each instance converts its own copy once.
     */
    public int[][][] positions =
    	{
	         {
	             { 16, 0 },
	             { 12, 12 },
	             { 0, 16 },
	             { -12, 12 },
	             { -16, 0 },
	             { -12, -12 },
	             { 0, -16 },
	             { 12, -12 }
	         },
	         
	         {
	             { 40, 0 }, 
	             { 36, 16 }, 
	             { 28, 28 }, 
	             { 16, 36 }, 
	             { 0, 40 }, 
	             { -16, 36 }, 
	             { -28, 28 }, 
	             { -36, 16 }, 
	             { -40, 0 }, 
	             { -36, -16 }, 
	             { -28, -28 }, 
	             { -16, -36 }, 
	             { 0, -40 }, 
	             { 16, -36 }, 
	             { 28, -28 }, 
	             { 36, -16 } 
	         },
	         
	         {
		         { 64, 0 },
		         { 62, 20 },
		         { 54, 38 },
		         { 38, 54 },
		         { 20, 62 },
		         { 0, 64 },
		         { -20, 62 },
		         { -38, 54 },
		         { -54, 38 },
		         { -62, 20 },
		         { -64, 0 },
		         { -62, -20 },
		         { -54, -38 },
		         { -38, -54 },
		         { -20, -62 },
		         { 0, -64 },
		         { 20, -62 },
		         { 38, -54 },
		         { 54, -38 },
		         { 62, -20 }
	         }
	    };
    /**
     * ringPos is each ring's marker slot. ringStates is 0 while moving, 2 while frozen and 1 once
     * solved, and also picks the sprite frame drawn for the ring. activeRing starts at the outer
     * ring, and activeSlot is its target.
     */
    public int[] ringOrder = {0,1,2};
    public int[] ringPos = {0,0,0};
    public int[] ringStates = {0,0,0};
    public int activeRing = 2;
    public int activeSlot = 0;
    public boolean finished = false;

    public static int difficulty = 0;
    /**
     * Distances from the screen's middle row for the one-pixel lines paintBackground draws on each
     * side.
     */
    public static final int[] bandOffsets = new int[] {3, 8, 16, 29};
    
	public final void update()
	{
		if (this.loading)
		{
			GameContext.updateLoading();
			if(!GameContext.loadingBusy)
			{
				if (GameContext.loadingDone)
				{
					GameContext.resourcesLoaded = true;
					
	                if (19 != GameContext.images.length && GameContext.images[19] != null)
	                {
	                    this.iconX = (GameContext.screenWidth-GameContext.images[19].getWidth()) >> 1;
	                	// Works out to plain vertical centring, e.g. screen height 208 and image
	                	// height 100 give 44 + 10 = 54.
	                	this.iconY = ((GameContext.screenHeight - (GameContext.images[19].getHeight()+20)) >> 1) + 10;
	                }
					nodeSize = GameContext.images[10].getWidth() / 3;
					highlightSize = GameContext.images[11].getWidth();
					
					// Example: outer slot (64, 0) scales to 6400 / 130 = 49. On a 176-pixel screen
					// with nodeSize 12, its x becomes 49 + 88 - 6 = 131, putting the node's centre
					// 49 pixels right of the middle.
					for(int j = 0; j < positions.length; j++)
					{
						for(int k = 0; k < positions[j].length; k++)
						{
							positions[j][k][0] = positions[j][k][0] * 100 / 130;
							positions[j][k][1] = positions[j][k][1] * 100 / 130;
							positions[j][k][0] += ((GameContext.screenWidth >> 1) - (nodeSize >> 1));
							positions[j][k][1] += ((GameContext.screenHeight >> 1) - (nodeSize >> 1));
						}
					}
					
					// Marker and target move on the same frames in opposite directions, so on an
					// even ring their gap changes by 2 per step and they meet only when their
					// parities match. The marker starts on slot 0, so an odd draw is lowered, e.g.
					// 17 becomes 16.
					activeSlot = Math.abs(GameContext.random.nextInt())%positions[activeRing].length;
					if(activeSlot%2 != 0)
						activeSlot--;
					GameCanvas.setSoftKey(210, 0);
					GameCanvas.setSoftKey(4, 1);
					lives = 3;
					this.state = 6666;
					this.loading = false;
				}
				else
				{
					GameContext.continueLoading();
				}
			}
		}
		else 
		{
			if( true == GameContext.paused )
			{
				SceneManager.instance.updateOverlay( this );
				return;
			}

			// Bit 0x40000 leaves the scene while running and is ignored in both end states.
			if( GameCanvas.getCurrentMask( 262144 ) != 0 )
			{
				switch( this.state )
				{
				case 6667 :
				case 6668 :
					return;
				default:
					GameContext.goBack();
					return;
				}
			}

			if( 6667 == this.state || 6668 == this.state )
			{
				// 131088 is 0x20010: the 0x20000 soft-key bit, or the 0x10 bit shared by key 5 and
				// code -5.
				if( GameCanvas.getCurrentMask( 131088 ) != 0 )
				{
					this.finished = true;
					if (GameContext.inMenu)
					{
						GameContext.clearState();
						GameContext.setSequence(GameContext.readSequence("/seq.bin", 28));
						SceneManager.sequenceActive = true;
						SceneManager.returnedFromGame = true;
						SceneManager.instance.setState(4);
						GameContext.setScene(SceneManager.instance, false);
						
					}
					GameCanvas.clearSoftKeys();
				}
	
				if(animating)
				{
					if(flip)
					{
						for(int j = 0; j < ringStates.length; j++)
						{
							ringStates[j] = 2;
						}
					}
					else 
					{
						for(int j = 0; j < ringStates.length; j++)
						{
							ringStates[j] = 1;
						}
					}
					frameInFlip++;
					if(frameInFlip == 4)
					{
						flip = !flip;
						flipCount++;
						frameInFlip = 0;
					}
					if(flipCount == 8)
					{
						GameCanvas.setSoftKey(3, 0);
						animating = false;
					}
					else
						needsRepaint = true;
				}
			}
			if(state == 6666)
			{
				boolean run = false,run2 = false;
				
				stepCounter++;
				if(stepCounter == GameScene.stepLimit)
				{
					run = true;
					stepCounter = 0;
				}
				phaseCounter++;
				if(phaseCounter == GameScene.phaseLimit)
				{
					run2 = true;
					phaseCounter = 0;
				}
				
				// On a confirm press the active ring freezes instead of moving its target, and the
				// break leaves every later ring in the order unmoved that frame.
				outter:for(int j = 0; j < ringOrder.length; j++)
				{
					if(ringStates[j] == 0)
					{
						if(ringOrder[j] == activeRing)
						{
							if(GameCanvas.getCurrentMask(131088)!= 0)
							{
								waiting = true;
								ringStates[activeRing] = 2;
								countdown = 10;
								break outter;
							}
							else
							{
								if(run)
									activeSlot--;
							}
							
							if(activeSlot < 0)
								activeSlot = positions[activeRing].length-1;
						}
						if(run2)
						ringPos[j]++;
						if(ringPos[j] >= (positions[ringOrder[j]].length))
							ringPos[j] = 0;
					}
					else if(ringStates[j] == 2)
					{
						// Frozen ring: the return means rings later in the order stand still on
						// every frame it stays frozen.
						countdown--;
						if(countdown < 0)
						{
							this.needsRepaint = true;
							this.waiting = false;
							// Hit: the ring is solved and play moves inward. Solving ring 0 wraps
							// activeRing back to the outer ring and ends the game as won.
							if(activeSlot == ringPos[j])
							{
								ringStates[j] = 1;
								activeRing--;
								if(activeRing < 0)
								{
									activeRing = positions.length - 1;
									
									GameContext.messageId = 21;
									setState(6667);
									animating = true;
								}
								else
								{
									activeSlot = Math.abs( GameContext.random.nextInt() )%positions[activeRing].length;
									// Matches the new target's parity to that inner ring's marker,
									// e.g. target 5 with marker 2 becomes 4, and target 6 with
									// marker 3 becomes 7. This stays in range because every ring
									// has an even slot count.
									if(activeSlot%2 != 0 && ringPos[j-1]%2 == 0)
										activeSlot--;
									else if(activeSlot%2 == 0 && ringPos[j-1]%2 != 0)
										activeSlot++;
								}
							}
							else
							{
								// Miss: the ring resumes moving, a life is lost, and the target
								// restarts at slot 0 or 1 to match the marker's parity.
								ringStates[j] = 0;
								lives--;
								
								if(lives <= 0)
								{
									GameContext.messageId = 20;
									setState(6668);
								}
								
								if(activeRing >= positions.length) 
									activeRing = positions.length-1;
								activeSlot = ringPos[activeRing] & 1;
							}
							ringStates[activeRing] = 0;
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Shows loading or the pause menu alone. Otherwise it does a full redraw when needsRepaint is
	 * set, then per-ring drawing unless all rings are solved, then the end dialog once the flash
	 * stops.
	 */
	public final void paint( final Graphics g )
	{
		if( this.loading )
		{
			GameContext.paintLoading( g );
			return;
		}
		if (true == GameContext.paused)
		{
			SceneManager.drawMenu( g );
			return;
		}

		if( this.needsRepaint )
		{
			g.setClip( 0, 0, GameContext.screenWidth, GameContext.screenHeight );
			
			GameScene.paintBackground( g );
			{
                if (19 != GameContext.images.length && GameContext.images[19] != null)
                {
                    g.drawImage(GameContext.images[19], iconX, iconY, 20);
                }
			}
			for(int i = 0; i < ringStates.length; i++)
    			paintRingNodes(g, i, ringStates[i]);
			
			g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, GameContext.screenWidth, 10);
			g.fillRect(0, GameContext.screenHeight-10, GameContext.screenWidth, 10);

			
			for(int i = 0; i < lives; i++)
			{
				// Each life icon overlaps the previous one by a pixel, e.g. 11-pixel icons land at
				// x = 6, 16, 26.
				g.drawImage(GameContext.images[9], 6 + i * ((GameContext.images[9].getWidth()) - 1), 10, 20);
			}
			needsRepaint = false;
		}

		if (this.state != 6667)
		{
			for(int i = 0; i < ringOrder.length; i++)
				paintRing( g, ringOrder[i]);
		}
		
        g.setClip( 0, 0, GameContext.screenWidth, GameContext.screenHeight );
        if( ( this.state == 6667 || this.state == 6668 ) && !animating )
        {
        	SceneManager.drawDialog( g, this.state, GameContext.messageId );
        }
	}
	
	/**
	 * Skips solved rings. The target moves down, so for the active ring earlier highlights sat one
	 * and two slots past activeSlot. Those boxes get background, icon, bars and nodes repainted,
	 * the farther one in the ring's frame and the nearer one in frame 0.
	 */
	private void paintRing(Graphics g, int index)
	{
		if(ringStates[index] == 1)
			return;
		
		if(index == activeRing)
		{
			// Restore the background under the previous highlight positions
			int lastTemp = activeSlot+1;
    		if(lastTemp >= positions[index].length)
    			lastTemp = 0;
    		lastTemp++;
    		if(lastTemp >= positions[index].length)
    			lastTemp = 0;
    		
    		g.setClip(positions[index][lastTemp][0]-(nodeSize>>1), positions[index][lastTemp][1]-(nodeSize>>1), highlightSize, highlightSize);
    		GameScene.paintBackground( g );
			
            if (19 != GameContext.images.length && GameContext.images[19] != null)
            {
                g.drawImage(GameContext.images[19], iconX, iconY, 20);
            }
    		
			g.setColor(0);
			g.fillRect(0, 0, GameContext.screenWidth, 10);
			g.fillRect(0, GameContext.screenHeight-10, GameContext.screenWidth, 10);
			
    		paintRingNodes(g, index, ringStates[index]);
    		
    		int tempPos = activeSlot;
    		if(tempPos >= positions[index].length)
    			tempPos = 0;
    		tempPos++;
    		if(tempPos >= positions[index].length)
    			tempPos = 0;
    		
    		g.setClip(positions[index][tempPos][0]-(nodeSize>>1), positions[index][tempPos][1]-(nodeSize>>1), highlightSize, highlightSize);
    		GameScene.paintBackground( g );
            if (19 != GameContext.images.length && GameContext.images[19] != null)
            {
                g.drawImage(GameContext.images[19], iconX, iconY, 20);
            }
    		
			g.setColor(0);
			g.fillRect(0, 0, GameContext.screenWidth, 10);
			g.fillRect(0, GameContext.screenHeight-10, GameContext.screenWidth, 10);

    		paintRingNodes(g, index, 0);
		}
		
		{
			// A frame is picked by drawing the strip shifted left by frame × nodeSize inside a
			// nodeSize clip; the marker uses frame 1.
			int temp = 1*nodeSize;
			int tempX, tempY;
			tempX = positions[index][ringPos[index]][0];
			tempY = positions[index][ringPos[index]][1];
			g.setClip(tempX, tempY, nodeSize, nodeSize);
			g.drawImage(GameContext.images[10], (tempX)-temp, tempY, 20);
		}

		{
			int tempPos = ringPos[index]-1;
			if(tempPos < 0)
				tempPos = positions[index].length - 1;
			
			// The slot behind the marker gets frame 2, except while the active ring is frozen;
			// other rings also reset the slot two back to frame 0.
			if(!waiting || index != activeRing){
    			int temp = 2*nodeSize;
    			int tempX, tempY;
    			tempX = positions[index][tempPos][0];
    			tempY = positions[index][tempPos][1];
    			g.setClip(tempX, tempY, nodeSize, nodeSize);
    			g.drawImage(GameContext.images[10], (tempX)-temp, tempY, 20);
			}
			if(index != activeRing)
			{
				tempPos--;
				if(tempPos < 0)
					tempPos = positions[index].length - 1;

    			int temp = 0*nodeSize;
    			int tempX, tempY;
    			tempX = positions[index][tempPos][0];
    			tempY = positions[index][tempPos][1];
    			g.setClip(tempX, tempY, nodeSize, nodeSize);
    			g.drawImage(GameContext.images[10], (tempX)-temp, tempY, 20);
			}
		}
		
		if(index == activeRing)
		{
			int tempX, tempY;
			tempX = positions[index][activeSlot][0]-(nodeSize>>1);
			tempY = positions[index][activeSlot][1]-(nodeSize>>1);
			g.setClip(tempX, tempY, highlightSize, highlightSize);
			g.drawImage(GameContext.images[11], tempX, tempY, 20);
		}
	}
	
	/**
	 * Example: state 2 with nodeSize 12 draws the strip 24 pixels left, so its third frame fills
	 * each clip.
	 */
	private void paintRingNodes(Graphics g, int index, int state)
	{
		{
			int temp = state*nodeSize;
			for(int j = 0; j < positions[index].length; j++)
			{
				int tempX, tempY;
				tempX = positions[index][j][0];
				tempY = positions[index][j][1];
				g.setClip(tempX, tempY, nodeSize, nodeSize);
				g.drawImage(GameContext.images[10], (tempX)-temp, tempY, 20);
			}
		}
	}
    /**
     * Fills between the black bars in two colours split at the middle row, then draws one-pixel
     * lines of each colour into the other half at the bandOffsets distances.
     */
    private static void paintBackground( final Graphics g )
    {
		g.setColor(8260394);
		g.fillRect( 0, 10, GameContext.screenWidth, (GameContext.screenHeight >> 1) - 10);
        g.setColor(3867915);
		g.fillRect( 0, (GameContext.screenHeight >> 1), GameContext.screenWidth, (GameContext.screenHeight >> 1) - 10 + 1);
		
		for(int j = 0; j < bandOffsets.length; j++)
		{
			g.fillRect( 0, (GameContext.screenHeight >> 1) - bandOffsets[j], GameContext.screenWidth, 1);
		}
		
		g.setColor(8260394);
		for(int j = 0; j < bandOffsets.length; j++)
		{
			g.fillRect( 0, (GameContext.screenHeight >> 1) + bandOffsets[j], GameContext.screenWidth, 1);
		}
    }
}
