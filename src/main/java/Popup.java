import javax.microedition.lcdui.Graphics;

/**
 * An effect drawn over a scene (Game.popup from a script, the top
 * rating of the love tester), and the burst and icon the minigame draws. Everything is drawn with
 * Graphics primitives, so it needs no image data.
 */
public final class Popup
{
	// How long an effect runs.
	private static final int LIFETIME = 2500;

	// Sizes in pixels: burst frames 0 to 2, rain streak, heart, spark, and the icon at 6.
	public static int[] iconSizes = {6, 12, 18, 12, 10, 6, 10};

	// 0 sparks, 1 rain, 2 hearts
	private byte kind;
	private int rgb;
	private long start;
	private long end;
	private int[] px;
	private int[] py;

	/**
	 * The effect is spread over the whole screen, one particle for each w x h of it (8 to 32), so an
	 * effect the size of a character gives a light shower. Rain and sparks take the colour rgb.
	 */
	public Popup(String name, int w, int h, int rgb)
	{
		if (name.equals("rain"))
			kind = 1;
		else if (name.equals("hearts") || name.equals("happy"))
			kind = 2;
		this.rgb = rgb;
		int count = ScreenCanvas.screenWidth * ScreenCanvas.screenHeight / (w * h + 1);
		if (count < 8)
			count = 8;
		else if (count > 32)
			count = 32;
		px = new int[count];
		py = new int[count];
		for (int i = 0; i < count; ++i)
		{
			px[i] = GameState.randomRange(0, ScreenCanvas.screenWidth);
			py[i] = GameState.randomRange(0, ScreenCanvas.screenHeight);
		}
		start = GameState.now();
		end = start + LIFETIME;
	}

	/**
	 * Draws the even particles behind (front false) and the odd ones in front. Returns false once the
	 * effect is over.
	 */
	public boolean draw(Graphics g, boolean front)
	{
		long now = GameState.now();
		if (now >= end)
			return false;
		int t = (int) (now - start);
		int h = ScreenCanvas.screenHeight;
		for (int i = front ? 1 : 0; i < px.length; i += 2)
		{
			int x = px[i];
			int y;
			switch (kind)
			{
				case 1:
					// falls the screen height in 700 ms
					y = (py[i] + t * h / 700) % h;
					g.setColor(rgb);
					g.drawLine(x, y, x - 2, y + iconSizes[3]);
					break;
				case 2:
					// rises the screen height over the whole effect
					y = h - 1 - (py[i] + t * h / LIFETIME) % h;
					g.setColor(0xff4060);
					heart(g, x, y, iconSizes[4]);
					break;
				default:
					// twinkles every 150 ms
					if ((t / 150 + i & 1) == 0)
					{
						int s = iconSizes[5] >> 1;
						g.setColor(rgb);
						g.drawLine(x - s, py[i], x + s, py[i]);
						g.drawLine(x, py[i] - s, x, py[i] + s);
					}
			}
		}
		return true;
	}

	public void close()
	{
		end = 0;
	}

	// A burst centred on (x, y), growing with frame 0 to 2.
	public static void draw(Graphics g, int x, int y, int frame)
	{
		int r = iconSizes[frame] >> 1;
		int d = r * 7 / 10;
		g.setColor(0xfff080);
		g.drawLine(x - r, y, x + r, y);
		g.drawLine(x, y - r, x, y + r);
		g.drawLine(x - d, y - d, x + d, y + d);
		g.drawLine(x - d, y + d, x + d, y - d);
		g.setColor(0xffffff);
		g.fillArc(x - 2, y - 2, 5, 5, 0, 360);
	}

	// A heart of iconSizes[6], placed by anchor as Graphics.drawImage does.
	public static void drawIcon(Graphics g, int x, int y, int anchor)
	{
		int s = iconSizes[6];
		if ((anchor & Graphics.HCENTER) == 0)
			x += (anchor & Graphics.RIGHT) != 0 ? -(s >> 1) : s >> 1;
		if ((anchor & Graphics.VCENTER) == 0)
			y += (anchor & Graphics.BOTTOM) != 0 ? -(s >> 1) : s >> 1;
		g.setColor(0xff4060);
		heart(g, x, y, s);
	}

	// A heart about s wide and tall, centred on (x, y).
	private static void heart(Graphics g, int x, int y, int s)
	{
		int h = s >> 1;
		g.fillArc(x - h, y - h, h + 1, h + 1, 0, 360);
		g.fillArc(x, y - h, h + 1, h + 1, 0, 360);
		g.fillTriangle(x - h, y - (h >> 1) + 1, x + h + 1, y - (h >> 1) + 1, x, y + h);
	}
}
