import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One of the four characters (GameState.characterNames), with the
 * values saved for it and its place, moves and picture on screen. The picture is one frame from
 * pic.dat; the moves are offsets worked out from the time, not frame strips.
 */
public final class SaveSlot
{
	// Length of the pop-in (5) and leave (6) moves.
	private static final int MOVE_TIME = 400;

	public boolean present;
	public boolean hidden;
	public boolean ready;
	public boolean selected;
	public boolean usesPercent;
	public boolean flip;
	// Saved with the game. Byte 0 is the love value behind the meter; the script tests and adds to all four.
	public byte[] slotData;
	public int tint;
	public int width;
	public int height;
	public int bias;
	public int margin;
	public int mode;
	private byte index;
	private byte pic;
	private Image image;
	private int x;
	private int clipTop;
	private int clipBottom;
	private long modeStart;
	// 0 holds the current pose until the next command.
	private long modeEnd;
	private boolean queued;
	private byte nextCommand;
	private int nextDuration;

	public SaveSlot(String name)
	{
		for(int i=0;i<4;++i)
			if(name.equals(GameState.characterNames[i]))
				index=(byte)i;
		// Until a scene names another picture, a character uses the pic.dat section of its own index.
		pic=index;
		slotData=new byte[4];
	}

	/**
	 * Reads the character's part of a scene file: the pic.dat section of its picture, then an options
	 * byte whose bit 0 places it next to actor 0 instead of at the slotFlags position.
	 */
	public final void load(ResourceReader reader)
	{
		byte p=reader.readByte();
		usesPercent=(reader.readByte()&1)!=0;
		if(p!=pic)
			image=null;
		pic=p;
	}

	public final void reset()
	{
		// An effect may have hidden the character; each level starts from its slotFlags bit again.
		hidden=(GameState.instance.slotFlags[index]&2)!=0;
		selected=false;
		flip=false;
		queued=false;
		mode=0;
		modeEnd=0;
	}

	// Ends a finished move and starts the queued one, once per frame.
	public final void tick()
	{
		if(modeEnd!=0&&GameState.now()>=modeEnd)
		{
			if(mode==6)
				selected=false;
			if(queued)
				sendCommand(nextCommand,nextDuration);
			else
			{
				mode=0;
				modeEnd=0;
			}
		}
	}

	// Loads the picture again if it was released.
	public final void refresh()
	{
		if(image==null)
		{
			image=ResourceReader.loadPicImage(pic);
			width=image.getWidth();
			height=image.getHeight();
			margin=height/3+2;
		}
	}

	// Frees the picture unless this is the selected actor; force frees it anyway.
	public final void release(boolean force)
	{
		if(force||!selected)
			image=null;
	}

	public final boolean tryRelease()
	{
		if(image==null)
			return false;
		image=null;
		return true;
	}

	/**
	 * Stands the character centred on x with its feet on clipBottom, and clips it to the band from
	 * clipTop to clipBottom.
	 */
	public final void place(int x,int clipTop,int clipBottom)
	{
		refresh();
		this.x=x;
		this.clipTop=clipTop;
		this.clipBottom=clipBottom;
		bias=x;
	}

	// The space on the far side of the character; Game mixes it with bias to stand another actor opposite.
	public final int size()
	{
		return ScreenCanvas.screenWidth-x;
	}

	public final int screenX()
	{
		return x;
	}

	// The face, a third down from the top of the picture.
	public final int screenY()
	{
		return clipBottom-height+height/3;
	}

	public final int leftX()
	{
		return x-(width>>1);
	}

	public final int rightX()
	{
		return leftX()+width;
	}

	public final void drawSelf(Graphics g)
	{
		if(hidden)
			return;
		refresh();
		int cx=g.getClipX();
		int cy=g.getClipY();
		int cw=g.getClipWidth();
		int ch=g.getClipHeight();
		g.clipRect(0,clipTop,ScreenCanvas.screenWidth,clipBottom-clipTop);
		g.drawRegion(image,0,0,width,height,flip?Sprite.TRANS_MIRROR:Sprite.TRANS_NONE,leftX(),clipBottom-height+offset(),Graphics.TOP|Graphics.LEFT);
		g.setClip(cx,cy,cw,ch);
	}

	// Vertical offset of the current move.
	private int offset()
	{
		long now=GameState.now();
		if(modeEnd!=0&&now>=modeEnd)
			return 0;
		int t=(int)(now-modeStart);
		switch(mode)
		{
			case 5:
				// pops up from below the band
				return t<MOVE_TIME?height-height*t/MOVE_TIME:0;
			case 6:
				// sinks out of it
				return t<MOVE_TIME?height*t/MOVE_TIME:height;
			case 7:
				// idle action: hops once a second
				return -(Math.abs(GameState.sin(t%1000*180/1000))*6>>10);
			case 0:
				if(modeEnd==0)
					return 0;
				// a timed channel 0 talks like the others
			default:
				// any channel: a small bob while it talks
				return -(Math.abs(GameState.sin(t%400*180/400))*2>>10);
		}
	}

	public final void setState(byte state)
	{
		// A timed pose that was running carries on after the state's move.
		long now=GameState.now();
		byte last=(byte)mode;
		int left=modeEnd>now?(int)(modeEnd-now):0;
		sendCommand(state,-1);
		if(left>0)
			select(last,left);
	}

	/**
	 * Starts a move: 5 pop in, 6 leave (the actor is deselected at its end), 7 idle action, any other
	 * value a talking pose. A negative duration gives 5 and 6 their own length and holds a pose until
	 * the next command.
	 */
	public final void sendCommand(byte command,int duration)
	{
		queued=false;
		mode=command;
		modeStart=GameState.now();
		if(duration<0&&(command==5||command==6))
			duration=MOVE_TIME;
		modeEnd=duration>0?modeStart+duration:0;
	}

	// Like sendCommand, but waits for a running move to end.
	public final void select(byte channel,int duration)
	{
		if(modeEnd>GameState.now())
		{
			nextCommand=channel;
			nextDuration=duration;
			queued=true;
		}
		else
			sendCommand(channel,duration);
	}

	// Adds one byte of a script argument to the value at index, held within the byte range.
	public final void setArg(byte index,byte value)
	{
		int v=slotData[index]+value;
		slotData[index]=(byte)(v<-128?-128:v>127?127:v);
	}
}
