/*
 * Runs one script-driven level. loadLevel reads the actors and a header from the ResourceReader
 * stream; it runs lazily on the first handleKey. resetLevel then feeds the script's entry offsets
 * through handleChoice. Each key press ticks the actors and goes to the current ScriptCommand.
 * createChoice, addChoice, removeChoiceTree and rebuildChoiceList keep two Vectors of pending
 * choices that feed the menu label. render draws each frame in layers and picks a label from where
 * the current choice's position falls among four limits. Exits go through requestCommand, which
 * sets pendingTransition so the next handleKey acts on GameState's exitCode.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends GameScreen
{
	/**
	 * Static, so it is shared by every Game. resetLevel sets it to 7, drawMeter steps it toward 7
	 * + slotData[0]/10, and handleResult adds it to GameState.phase.
	 */
	public static int meterLevel;
	/**
	 * Time of the last meter-down sound, which limits that sound to once per 2000 ms.
	 */
	private long lastWarnTime = 0;
	public MenuDialog menuLabel;
	public MenuDialog mainLabel;
	/**
	 * addChoice puts entries whose reverse flag is set into queuedActions, and sets useQueuedList;
	 * every other entry goes here.
	 */
	public Vector availableActions;
	public Vector queuedActions;
	/**
	 * The four limits are ascending stream positions read by readHeader. createChoice and render
	 * classify a position by the first limit it falls below.
	 */
	private short firstTypeLimit;
	private short secondTypeLimit;
	private short thirdTypeLimit;
	private short fourthTypeLimit;
	/**
	 * -1 means no choice tree; handleChoice compares requested positions against it.
	 */
	public short lastChoiceId;
	public boolean useQueuedList;
	public ScriptCommand currentChoice;
	private boolean initialized;
	private ResourceReader reader;
	public int actionTableStart;
	public int scriptStart;
	public boolean showLabels;
	public boolean pendingTransition;
	public boolean playDevilGrumble = false;
	public boolean playDevilCheer = false;
	public boolean playDevilSnicker = false;
	public boolean showWarning;
	public boolean devilTriggered;
	/**
	 * Index of the last 3000 ms elapsed-time bucket seen by drawActiveActor.
	 */
	public int lastBucket;
	/**
	 * While either deadline is still in the future, drawMeter neither steps meterLevel nor ends
	 * the tick animation.
	 */
	public long leftTickDeadline;
	public long rightTickDeadline;
	/**
	 * Set from the previous handleKey call once getElapsed reaches 10000. While it is set, only
	 * actions 97 and 98 get through and the top icon frame changes.
	 */
	private boolean longIdle;
	public Image overlayImage;
	public Image tickImage;
	public Image warnImage;
	public Image backgroundImage;
	public String pendingImageName;
	/**
	 * setImageName writes element 0. render passes the array to loadTintedImage and element 0 to
	 * drawCenteredImage.
	 */
	public int[] backgroundTint;
	private int labelHeight;
	/**
	 * Static. It is cleared at level 1, in handleResult, and by drawMeter when the meter target
	 * drops below 8.
	 */
	public static boolean showOverlay;
	/**
	 * The scroll values are fixed point. render clamps them to 0..16384 (256<<6), so >>10 yields a
	 * stripe count of 0..16.
	 */
	public int scrollX;
	public int targetScrollX;
	public int scrollStepX;
	public int scrollY;
	public int targetScrollY;
	public int scrollStepY;
	public int scrollFrames;
	public SaveSlot[] actors;
	public SaveSlot leadActor;
	public SaveSlot secondaryActor;
	public SaveSlot focusActor;
	public SaveSlot activeActor;
	public Popup popup;
	/**
	 * Read once from pic index 15 and kept across instances; a value below 1 means it has not been
	 * read yet.
	 */
	private static short cachedGap;
	
	private ScriptCommand createChoice(short pos)
	{
		int t;
		// With limits 100, 200, 300 and 400, position 250 gets type 2 and position 400 gets type
		// 4.
		if(pos<firstTypeLimit) t=0;
		else if(pos<secondTypeLimit) t=1;
		else if(pos<thirdTypeLimit) t=2;
		else if(pos<fourthTypeLimit) t=3;
		else t=4;
		return new ScriptCommand((byte)t,reader,pos,this);
	}

	// Returns the target of the first action table entry whose flag lies in [lo, hi], or -1
	private short findActionId(int lo,int hi,boolean checkFlag)
	{
		// Each entry is a flag byte and a two-byte target, and the first match wins. With
		// checkFlag false, the bank-0 flag is not consulted.
		reader.seek(actionTableStart);
		int count=reader.readByte();
		
		while(count>0)
		{
			int flagIndex=reader.readByte();
			short target=reader.readShort();
			if(flagIndex>=lo&&flagIndex<=hi&&
				(!checkFlag||GameState.instance.getFlag(0,flagIndex)))
				return target;
			--count;
		}
		
		return -1;
	}

	public final void selectActor(SaveSlot actor)
	{
		// Reselecting the already selected actor does nothing. Otherwise the previous actor gets
		// command 6 through deselectActor before the switch.
		if(activeActor!=null&&activeActor.selected)
		{
			if(activeActor==actor)return;
			deselectActor();
		}
		
		activeActor=actor;
		activeActor.selected=true;
		activeActor.setState((byte)5);
	}

	public final void deselectActor()
	{
		if(activeActor!=null&&activeActor.selected)
			activeActor.sendCommand((byte)6,-1);
	}

	public Game(ResourceReader reader)
	{
		this.backgroundTint=new int[1];
		GameState.instance.needsRedraw=true;
		this.initialized=false;
		this.reader=reader;
		
		// The label height takes the larger of a third of the screen and the space below
		// cachedGap. It converts that to at least 3 rows and adds a row when the rows fall short
		// of the space.
		int seg=(ScreenCanvas.screenHeight/3);
		
		if(Game.cachedGap<1)
		{
			Game.cachedGap=ResourceReader.fromPicIndex((byte)15).readShort();
		}
		
		int rem=ScreenCanvas.screenHeight-Game.cachedGap;
		
		if(seg<rem)seg=rem;
		
		int rows=MenuDialog.rowsForHeight(seg);
		
		if(rows<3)rows=3;
		if(MenuDialog.heightForRows(rows)<seg)
		{
			++rows;
		}
		
		this.labelHeight=MenuDialog.heightForRows(rows);
	}

	public final void loadLevel()
	{
		// Set first, so the handleKey that called this does not load again.
		this.initialized=true;
		availableActions=new Vector(8,8);
		queuedActions=new Vector(8,8);
		backgroundImage=null;
		pendingImageName=null;
		ScreenCanvas.patternImage=null;
		
		try
		{
			// Each actor record is a name followed by that slot's own data. The reader ends up at
			// the header, so readHeader must come directly after the loop.
			int actorCount=reader.readByte();
			actors=new SaveSlot[actorCount];
			
			for(int i=0;i<actorCount;++i)
			{
				String name=reader.readText();
				actors[i]=GameState.instance.findSlot(name);
				actors[i].load(reader);
				// Each tint packs three 0–255 components as red*65536 + green*256 + blue.
				if(name.equals("Danny"))
					actors[i].tint=199*65536+214*256+245;
				else if(name.equals("Leanne"))
					actors[i].tint=159*65536+219*256+183;
				else if(name.equals("Shana"))
					actors[i].tint=225*65536+199*256+246;
				else if(name.equals("Devil"))
					actors[i].tint=240*65536+178*256+131;
			}
			GameState.instance.collectGarbage(true);
			this.readHeader();
		}
		catch(Exception e){}
		
		this.createLabels();

		// * binds tighter than >>, so x = screenWidth * slotFlags[14] / 32. For example, width 240
		// with flag 16 gives 120.
		actors[0].place(ScreenCanvas.screenWidth * GameState.instance.slotFlags[14] >> 5, 0, this.mainLabel.top);
		
		for(int i=1;i<actors.length;++i)
		{
			// Actors with usesPercent are placed relative to actor 0's size and bias; the rest use
			// the slotFlags[15] fraction of the screen width.
			if(actors[i].usesPercent)
				actors[i].place((actors[0].size()*9+actors[0].bias)/10,0,this.mainLabel.top);
			else
				actors[i].place(ScreenCanvas.screenWidth * GameState.instance.slotFlags[15] >> 5, 0, this.mainLabel.top);
		}
		
		SoundPlayer.preloadSounds();
		this.resetLevel();
	}

	public final void createLabels()
	{
		// The two labels share geometry, sized by labelHeight at full width, and the same text
		// color; menuLabel differs in its first byte, two extra colors and one boolean.
		this.mainLabel = new MenuDialog(
			(byte)0,
			false,
			0,
			ScreenCanvas.screenHeight,
			ScreenCanvas.screenWidth,
			this.labelHeight,
			0,
			(byte)1,
			(byte)0,
			199*65536+214*256+245,
			0, 0, 0, 0, false,
			"",
			true,
			false,
			false
		);
		
		this.mainLabel.setRevealSpeed(1);
		this.menuLabel=new MenuDialog(
			(byte)1,
			false,
			0,
			ScreenCanvas.screenHeight,
			ScreenCanvas.screenWidth,
			this.labelHeight,
			0,
			(byte)1,
			(byte)0,
			199*65536+214*256+245,
			0,0,
			207*65536+255*256+255,
			96*65536+103*256+194,
			false,
			"",
			true,
			true,
			false
		);
	}

	public final void resetLevel()
	{
		this.targetScrollY=this.targetScrollX=0;
		this.scrollY=this.scrollX=0;
		this.scrollStepY=this.scrollStepX=0;
		ScreenCanvas.tileImage=null;
		this.showWarning=false;
		this.warnImage=null;
		availableActions.removeAllElements();
		queuedActions.removeAllElements();
		this.currentChoice=null;
		lastChoiceId=-1;
		useQueuedList=false;
		showLabels=true;
		SoundPlayer.stopSound();
		GameState.instance.setFlag(0,-1,false);
		
		for(int i=0;i<actors.length;++i)
			actors[i].reset();
		
		leadActor=actors[0];
		secondaryActor=null;
		activeActor=null;
		devilTriggered=false;
		// The reader is re-seeked before each read because handleChoice can move it, through
		// createChoice and findActionId.
		reader.seek(scriptStart);
		int entryCount=reader.readByte();
	
		for(int i=0;i<entryCount;++i)
		{
			reader.seek(scriptStart+1+(i<<1));
			this.handleChoice(reader.readShort());
		}
	
		this.popup=null;
		this.lastBucket=0;
		this.leftTickDeadline=0;
		this.rightTickDeadline=0;
		// The midpoint of the seven meter ticks, which matches the target for a slotData[0] of 0.
		meterLevel=7;

		if(GameState.instance.level==1)
		{
			Game.showOverlay=false;
		}
		
		// The carried-over overlay bonus adds 10 to slotData[0]. The bank-1 flag 127 makes its action
		// 127 run only once.
		if(Game.showOverlay)
		{
			actors[0].slotData[0]+=10;
			short target;
			
			if(!GameState.instance.getFlag(1,127)&&(target=findActionId(127,127,false))!=-1)
			{
				GameState.instance.setFlag(1,127,true);
				this.handleChoice(target);
			}
		}
	}

	public final void handleResult()
	{
		byte current=GameState.instance.level;
		// slotFlags holds 16 bytes per level: byte 12 is the result id and byte 13 is the
		// eligibility mask. For example, level 2 reads indices 44 and 45.
		byte id=GameState.instance.slotFlags[12+(current<<4)];
		int eligibility=GameState.instance.slotFlags[13+(current<<4)];
		// Masks the sign-extended byte back to 0..255.
		eligibility&=0xFF;
		byte nextLevel=GameState.instance.findNextLevel();
		GameState.instance.level=nextLevel;
		GameState.instance.backupSlots();
		SoundPlayer.releaseSounds();
		
		Game.showOverlay=false;
		
		// A nextLevel of 0 means no level follows, so the else branch is the ending path.
		if(nextLevel!=0)
		{
			GameState.instance.phase+=Game.meterLevel;
			GameState.instance.switchScreen((byte)6,0,null);
			
			// Ids 3, 4 and 5 push screen 4 with argument 0, 1 or 2; any other id pushes nothing
			// here.
			switch(id)
			{
				case 3:
					GameState.instance.pushScreenWithFlags((byte)4,0,null,eligibility);
					break;
				case 4:
					GameState.instance.pushScreenWithFlags((byte)4,1,null,eligibility);
					break;
				case 5:
					GameState.instance.pushScreenWithFlags((byte)4,2,null,eligibility);
					break;
			}
			
			GameState.instance.pushScreen((byte)3,11,null);
			if(GameState.instance.saveEnabled)
				GameState.instance.pushScreen((byte)3,7,null);
		}
		else
		{
			GameState.instance.phase += Game.meterLevel;
			// On the last level the accumulated phase is reduced to a count of twelves. That count
			// of at least 5 unlocks the unlockedMinigames bit-4 screen.
			GameState.instance.phase =(byte)(GameState.instance.phase/12);
			GameState.instance.switchScreen((byte)3,17,null);
			GameState.instance.pushScreenWithFlags((byte)1,1,null,-1);
			
			// The unlockedMinigames bits 4, 1 and 2 each mark a one-time screen so it is pushed only once.
			if((GameState.instance.unlockedMinigames&4)!=4)
			{
				if(GameState.instance.phase>=5)
				{
					GameState.instance.unlockedMinigames|=4;
					if(GameState.instance.saveEnabled)
						GameState.instance.pushScreen((byte)3,7,null);
					GameState.instance.pushScreen((byte)1,9,null);
				}
				else
					GameState.instance.pushScreen((byte)1,11,null);
			}
			
			GameState.instance.pushScreen((byte)3,14,null);
			
			// Finishing on level 12 or level 13 sets bit 1 or bit 2 respectively.
			if(current==12&&(GameState.instance.unlockedMinigames&1)!=1)
			{
				GameState.instance.unlockedMinigames|=1;
				if(GameState.instance.saveEnabled)GameState.instance.pushScreen((byte)3,7,null);
				GameState.instance.pushScreen((byte)1,7,null);
			}
	
			if(current==13&&(GameState.instance.unlockedMinigames&2)!=2)
			{
				GameState.instance.unlockedMinigames|=2;
				if(GameState.instance.saveEnabled)GameState.instance.pushScreen((byte)3,7,null);
				GameState.instance.pushScreen((byte)1,8,null);
			}
		}
	}

	public final void notifyEvent()
	{
		GameState.instance.switchScreen((byte)3,17,null);
	}

	public final void handleKey(int key,int action)
	{
		if(!this.initialized)
			this.loadLevel();

		// Exit codes 1, 3 and 2 consume the key. Any other code falls through to normal handling.
		if(this.pendingTransition)
		{
			this.pendingTransition=false;
			switch(GameState.instance.exitCode)
			{
				case 1:
					this.handleResult();
					return;
				case 3:
					this.notifyEvent();
					return;
				case 2:
					GameState.instance.needsRedraw=true;
					// Restores the slots backed up earlier, then replays the level from the start.
					GameState.instance.restoreSlots();
					this.resetLevel();
					return;
			}
		}

		if(longIdle&&action!=97&&action!=98)
			action=0;

		longIdle=GameState.instance.getElapsed()>=10000;

		// handleChoice(-2) requests command 1 but does not return, so the key is still ticked and
		// passed on below.
		if (action == 99)
			this.handleChoice((short)-2);

		// Actions 97 and 98 close any popup and request command 0 without ticking the actors.
		if(action==98||action==97)
		{
			if(this.popup!=null)
				this.popup.close();

			requestCommand((byte)0);
			return;
		}

		for(int i=0;i<this.actors.length;++i)
			this.actors[i].tick();

		this.currentChoice.handleKey(key,action);
	}

	/**
	 * Stream layout: a count byte entryCount, then entryCount two-byte script entry offsets, then the action table
	 * (a count byte and 3-byte entries), then four ascending type limits. For example, entryCount=3 puts
	 * the action table at scriptStart+7, and count=2 puts the limits at actionTableStart+7.
	 */
	public final void readHeader()
	{
		this.scriptStart = this.reader.position();
		int entryCount = this.reader.readByte();
		this.reader.seek(this.scriptStart+1+(entryCount<<1));
		this.actionTableStart = this.reader.position();
		byte count= this.reader.readByte();
		this.reader.seek(this.actionTableStart+1+count*3);
		this.firstTypeLimit = this.reader.readShort();
		this.secondTypeLimit= this.reader.readShort();
		this.thirdTypeLimit= this.reader.readShort();
		this.fourthTypeLimit= this.reader.readShort();
	}

	public final void drawOverlay(Graphics g)
	{
		if(overlayImage==null)
		{
			// Loaded lazily; drawMeter drops it when the overlay turns off. Anchor 20 is
			// Graphics.TOP|LEFT, and the clip confines drawing to the image bounds.
			overlayImage=ResourceReader.loadPicImage((byte)24);
		}
		int x=actors[0].screenX()-38;
		int y=actors[0].screenY()-86;
		g.setClip(x,y,overlayImage.getWidth(),overlayImage.getHeight());
		g.drawImage(overlayImage,x,y,20);
	}

	public final void drawMeter(Graphics g,long now)
	{
	      int x = this.actors[0].screenX() - 45;
	      int y = this.actors[0].screenY() + 75;
	      // The meter moves by at most one level per 500 ms.
	      if(this.leftTickDeadline <= now && this.rightTickDeadline <= now)
	      {
	         // Integer division truncates toward zero, so slotData[0]=-25 gives a target of 7-2=5,
	         // and 10 is the lowest stat that lifts the target to 8.
	         int target = 7 + this.actors[0].slotData[0] / 10;
	         if(meterLevel > target)
	         {
	            --meterLevel;
	            this.rightTickDeadline = now + 500;
	         }
	         else if(meterLevel < target)
	         {
	            ++meterLevel;
	            this.leftTickDeadline = now + 500;
	         }
	      }
	
	      // The overlay shows only while the target is at least 8, that is while slotData[0] >=
	      // 10; otherwise the flag and image are released.
	      if(7 + this.actors[0].slotData[0] / 10 >= 8 && showOverlay)
	         this.drawOverlay(g);
	      else
	      {
	         showOverlay = false;
	         this.overlayImage = null;
	      }
	
	      if(this.tickImage == null)
	         this.tickImage = ResourceReader.loadPicImage((byte)21);
	
	      int width = this.tickImage.getWidth();
	      int half = width >> 1;
	
	      // Seven ticks are stacked upward in 17-pixel steps. The tick image is a vertical strip
	      // of square frames: drawing at y - half - frame*width under a width-sized clip shows one
	      // frame. For example, with width 16, frame 2 is drawn 40 pixels above y.
	      for(int slot = 0; slot < 7; ++slot)
	      {
	         y -= 17;
	
	         g.setClip(x - half, y - half, width, width);
	         // frame row inside the tick strip, -1 draws nothing
	         int frame = -1;
	         if(slot < meterLevel - 1)
	            frame = 0;
	         else if(slot == meterLevel - 1)
	         {
	            if(this.leftTickDeadline > now)
	            {
	               if((int)(this.leftTickDeadline - now) > 250)
	                  frame = 1;
	               else
	                  frame = 0;
	            }
	            else
	               frame = 0;
	         }
	         else if(slot == meterLevel && this.rightTickDeadline > now)
	         {
	            if((int)(this.rightTickDeadline - now) > 333)
	               frame = 1;
	            else
	            {
	               int remaining;
	               if((remaining = (int)(this.rightTickDeadline - now)) > 166)
	               {
	                  frame = 2;
	                  if(this.lastWarnTime + 2000 < now)
	                  {
	                     this.lastWarnTime = now;
	                     if(meterLevel == 0)
	                        SoundPlayer.playMeterEmpty();
	                     else
	                        SoundPlayer.playMeterDown();
	                  }
	               }
	               else
	                  frame = 3;
	            }
	         }
	
	         if(frame >= 0)
	            g.drawImage(this.tickImage, x, y - half - frame * width, 17);
	      }
	
	      // Restores the full-screen clip for later drawing.
	      g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
	}
	
	public final void drawActiveActor(Graphics g)
	{
		if(this.activeActor!=null&&this.activeActor.selected)
		{
			long elapsed=GameState.instance.getElapsed();
			// After 5 s, each new 3000 ms bucket gives a mode-0 actor one randomRange draw that
			// can send command 7. lastBucket is updated every frame, so each bucket boundary is
			// tested once.
			int bucket=(int)(elapsed/3000);
			
			if(activeActor.mode==0&&
			   elapsed>5000&&
			   bucket>this.lastBucket &&
			   GameState.randomRange(0,4)<1)
			{
				activeActor.sendCommand((byte)7,4000);
			}
	
			this.lastBucket=bucket;
			this.activeActor.drawSelf(g);
		}
	}
	
	public final void drawWarning(Graphics g)
	{
		if(this.showWarning)
		{
			if(this.warnImage==null)
			{
				this.warnImage = ResourceReader.loadPicImage((byte)19);
			}
			int center=ScreenCanvas.screenWidth>>1;
			g.drawImage(this.warnImage,center,0,17);
		}
	}

	public final boolean render(Graphics g)
	{
		int stripeEnd;
		long now= GameState.now();
		stripeEnd=ScreenCanvas.screenHeight;
		MenuDialog label=null;
		
		// Opcode 0 uses mainLabel and opcode 1 uses menuLabel. When labels are shown, that label's
		// top bounds the stripes.
		switch(this.currentChoice.opcode)
		{
			case 0:
				label=this.mainLabel;
				break;
			case 1:label=this.menuLabel;
		}
		
		if(label!=null&&this.showLabels)
		{
			stripeEnd=label.top;
		}
			
		if(this.pendingImageName!=null)
		{
			// The old image is dropped, and gc runs when memory is short, before the new one
			// loads, so both are not held at once.
			this.backgroundImage=null;
			if(!GameState.hasFreeMemory(0))System.gc();
			
			this.backgroundImage=ResourceReader.loadTintedImage( this.pendingImageName+".png",true,backgroundTint,false);
			this.pendingImageName=null;
		}
		
		// The draw order sets the layering: background, lead actor, meter, first popup pass,
		// secondary actor, active actor, warning, then a second popup pass whose false result
		// drops the popup.
		ScreenCanvas.drawCenteredImage(g,this.backgroundImage,0,ScreenCanvas.screenHeight-this.labelHeight,this.backgroundTint[0],2);
		if(this.leadActor!=null)
			this.leadActor.drawSelf(g);
			
		this.drawMeter(g,now);
		
		if(popup!=null)
			popup.draw(g,false);
			
		if(this.secondaryActor != null)
			this.secondaryActor.drawSelf(g);
			
		this.drawActiveActor(g);
		
		if(this.activeActor != null&&this.activeActor.mode!=5)
		{
			if(playDevilGrumble)
			{
				SoundPlayer.playSound("devil_grumble",false);
				playDevilGrumble=false;
			}
			else if(playDevilCheer)
			{
				SoundPlayer.playDevilCheer();
				playDevilCheer=false;
			}
			else if(playDevilSnicker)
			{
				SoundPlayer.playDevilSnicker();
				playDevilSnicker=false;
			}

		}
		
		this.drawWarning(g);
		
		if(this.popup != null&&!this.popup.draw(g,true))
			this.popup=null;
			
		if(this.scrollX<0)
			this.scrollX=0;
		else if(this.scrollX>256<<6)
			this.scrollX=256<<6;
			
		if(this.scrollY<0)
			this.scrollY=0;
		else if(this.scrollY>256<<6)
			this.scrollY=256<<6;
			
		if((this.scrollX>>10)<0&&(this.scrollY>>10)>0)
		{
			ScreenCanvas.tileImage=null;
		}
		
		// The scrollX stripe count 1..16 selects stripe 0..15, and scrollY adds 16. For example,
		// scrollX 5120 gives 5, so stripe 4 is drawn.
		if(this.scrollX>>10>0)
		{
			ScreenCanvas.drawStripes(g,(this.scrollX>>10)-1,0,stripeEnd);
		}
		
		if(this.scrollY>>10>0)
		{
			ScreenCanvas.drawStripes(g,((this.scrollY>>10)-1)+16,0,stripeEnd);
		}
		
		// The scroll moves by its step while scrollFrames lasts, then snaps to its target.
		if(this.scrollFrames>0)
		{
			this.scrollX+=this.scrollStepX;
			this.scrollY+=this.scrollStepY;
			this.scrollFrames--;
		}
		else
		{
			this.scrollX=this.targetScrollX;
			this.scrollY=this.targetScrollY;
		}

		short position;
		
		// Positions below the first limit draw mainLabel at focusActor in its tint. The second
		// range draws menuLabel only when focusActor is actors[0]. The third range draws only the
		// frame. Other ranges draw no label.
		if((position=this.currentChoice.position)<this.firstTypeLimit)
		{
			if(this.showLabels)
			{
				if(!this.focusActor.hidden)
				{
					this.mainLabel.textColor=this.focusActor.tint;
					this.mainLabel.active=true;
					this.mainLabel.drawAt(g,this.focusActor.leftX(),this.focusActor.screenY()-this.focusActor.margin);
					this.mainLabel.drawFrame(g);
				}
				else
				{
					this.mainLabel.textColor=this.focusActor.tint;
					this.mainLabel.active=true;
					this.mainLabel.drawFrame(g);
					this.mainLabel.drawLabelAt(g,this.focusActor.rightX(),this.focusActor.screenY());
				}
			}
		}
		else if(position<this.secondTypeLimit)
		{
			boolean drawAtActor=false;
			char[] chars;
			
			// A title starting with '+' is drawn at the actor, and one starting with '[' gets no
			// side label.
			if((chars= this.menuLabel.title())[0]=='+')
				drawAtActor=true;
				
			if(this.showLabels&&this.focusActor==this.actors[0])
			{
				if(drawAtActor)
				{
					this.menuLabel.drawAt(g,this.focusActor.leftX(),this.focusActor.screenY());
					this.menuLabel.active=true;
					this.menuLabel.drawFrame(g);
				}
				else
				{
					this.menuLabel.active=true;
					
					this.menuLabel.drawFrame(g);
					
					if(chars[0]!='[')
						this.menuLabel.drawLabelAt(g,this.focusActor.rightX(),this.focusActor.screenY());
				}
			}
		}
		else if(position>=this.thirdTypeLimit&&position<this.fourthTypeLimit)
		{
			this.mainLabel.active=true;
			this.mainLabel.drawFrame(g);
		}
		
		ScreenCanvas.setBottomIconFrame((byte)1);
		
		if(this.longIdle)
			ScreenCanvas.setTopIconFrame((byte)1);
			
		return true;
	}

	/**
	 * Returns true when a transition was requested or a new choice's run() took over; refresh is
	 * then skipped.
	 */
	public final boolean handleChoice(short pos)
	{
		short alt;
		
		if(pos==-2)
		{
			this.requestCommand((byte)1);
			return true;
		}
		
		if(pos==-3)
		{
			this.requestCommand((byte)2);
			return true;
		}
	
		// Once slotData[0] reaches -70, the first set action flagged 120..126 replaces the requested
		// position, at most once per level.
		if(actors[0].slotData[0]<=-70&&!devilTriggered&&
		   (alt=findActionId(120,126,true))!=-1)
		{
			this.devilTriggered=true;
			pos=alt;
		}
			
		if(pos != -1)
		{
			// Requesting the current tree again rebuilds the menu and restarts at the first entry
			// of the active list.
			if(pos==lastChoiceId)
			{
				this.rebuildChoiceList();
				
				if(this.useQueuedList)
					this.currentChoice=(ScriptCommand)this.queuedActions.elementAt(0);
				else
					this.currentChoice=(ScriptCommand)this.availableActions.elementAt(0);
			}
			else
			{
				this.currentChoice=this.createChoice(pos);
				if(this.currentChoice.run())return true;
			}
		}
		else
		{
			// pos -1 closes the current tree. With no available choices left, command 2 is
			// requested; otherwise control returns to the available list.
			if(lastChoiceId!=-1)
			{
				this.removeChoiceTree(lastChoiceId);
				lastChoiceId=-1;
			}
			
			if(this.availableActions.size()==0)
			{
				this.requestCommand((byte)2);
				return true;
			}
			
			this.useQueuedList=false;
			this.currentChoice=(ScriptCommand)this.availableActions.elementAt(0);
			this.rebuildChoiceList();
		}
		
		this.refresh();
		return false;
	}

	// Re-applies the state of the actors on stage after a script step.
	public final void refresh()
	{
		if(this.secondaryActor!=null)
			this.secondaryActor.refresh();
		
		if(this.leadActor!=null) 
			this.leadActor.refresh();
	}

	private void requestCommand(byte command)
	{
		// Slots are flushed before the screen is pushed. The next handleKey then acts on its
		// exitCode.
		this.pendingTransition=true;
		GameState.instance.flushSlots();
		GameState.instance.pushScreen((byte)5,command,null);
	}

	public final SaveSlot actorAt(short pos)
	{
		// The default is whichever of the lead and secondary actors is not focused. A type-0
		// position can name an actor index in the stream, and a negative index keeps the default.
		// This moves the shared reader.
		SaveSlot actor = this.focusActor == this.leadActor ? this.secondaryActor : this.leadActor;
		if(pos >= 0 && pos < this.firstTypeLimit)
		{
			this.reader.seek(pos);
			byte index;
			if((index = ScriptCommand.readSlotIndex(this.reader)) >= 0)
				actor = this.actors[index];
		}
		return actor;
	}

	public final void rebuildChoiceList()
	{
		// The list must be non-empty because element 0 is read. Actor 0 is then selected on the
		// first entry's channel.
		this.focusActor = this.actors[0];
		Vector list;
		if(this.useQueuedList)
			list = this.queuedActions;
		else
			list = this.availableActions;
		int size=list.size();
		String[] texts = new String[size];
		Object[] items = new Object[size];
		for(int i = 0; i < size; ++i)
		{
			ScriptCommand entry = (ScriptCommand)list.elementAt(i);
			try
			{
				texts[i] = entry.text;
				items[i] = entry;
			}
			catch(Exception e)
			{
			}
		}
		this.menuLabel.setItems(texts,items);
		ScriptCommand first = (ScriptCommand)list.elementAt(0);
		this.actors[0].select(first.channel,-1);
	}

	public final void addChoice(ScriptCommand entry)
	{
		Vector list;
		// Each id in entry.ids becomes a new choice appended after the entry. For example, ids
		// {-2,40,55} clear availableActions, even when the entry goes to the queued list, then
		// append the choices at 40 and 55.
		if(entry.reverse)
		{
			this.useQueuedList = true;
			list=this.queuedActions;
		}
		else
		{
			list=this.availableActions;
		}
		
		short[] extra = entry.ids;
		int start=0;
		
		// a leading -2 clears the available choices first
		if(extra!=null&&extra[0]==-2)
		{
			this.availableActions.removeAllElements();
			start=1;
		}
		
		list.addElement(entry);
		
		if(extra!=null)
		{
			for(int i=start;i<extra.length;)
				list.addElement(this.createChoice(extra[i++]));
		}
	}

	public final void removeChoiceTree(short pos)
	{
		// In queued mode, or for -1, the whole queued list is cleared and control returns to the
		// available list. Otherwise the choice at pos and each of its altIds are removed from
		// availableActions.
		if(this.useQueuedList||pos == -1)
		{
			this.queuedActions.removeAllElements();
			this.useQueuedList=false;
		}
		else
		{
			short[] ids=this.removeChoiceById(pos).altIds;
			
			if(ids!=null)
			{
				for(int i=0;i<ids.length;++i)
				{
					this.removeChoiceById(ids[i]);
				}
			}
		}
	}

	public final ScriptCommand removeChoiceById(short id)
	{
		ScriptCommand choice;
		
		// Linear search that removes the first choice whose position matches; returns null when
		// none matches.
		for(int i=0;i<this.availableActions.size();i++)
		{
			if((choice=(ScriptCommand)this.availableActions.elementAt(i)).position==id)
			{
				this.availableActions.removeElementAt(i);
				return choice;
			}
		}
		
		return null;
	}

	public final void setImageName(String name,int tint)
	{
		// Loaded on the next render, not here.
		this.pendingImageName=name;
		this.backgroundTint[0]=tint;
	}
}
