/*
 * Shows the intro for the current level over the title art. The title and description come from a
 * per-level scene resource, and the screen moves between a title box with a start menu, a
 * description box before play, and a return-to-menu confirmation. Setup is lazy: initScene runs on
 * the first render, so until then state is 0 and input is ignored. Finishing the description
 * switches to the game screen with the same resource, and confirming the return switches back to
 * the menu screen.
 */
import javax.microedition.lcdui.Graphics;

public final class SceneScreen extends GameScreen
{

    /**
     * 1 shows the description, 2 the title with the start menu, and 3 the return prompt.
     */
    public byte state;
    public MenuDialog sceneBox;
    public MenuDialog descriptionBox;
    public MenuDialog startMenu;
    public MenuDialog returnPrompt;
    public String sceneTitle;
    public String sceneDescription;
    public ResourceReader sceneResource;
    public boolean initialized;
    /**
     * False while a tall title box hides the start menu until it has scrolled through.
     */
    private boolean startEnabled;

    public SceneScreen()
    {
        startEnabled = true;
        // Because a redraw is flagged, runScreens returns right after building this screen, before
        // any input reaches it.
        GameState.instance.needsRedraw = true;
    }

    private void initScene()
    {
        // Later calls keep the boxes built here, and the resource is opened only once.
        if (initialized) return;
        if (sceneResource == null)
        {
            // The resource name is built from the current level, for example "Scene3.dia", and the
            // title and description are read from it in that order.
            sceneResource = new ResourceReader(new StringBuffer().append("Scene").append(GameState.instance.level).append(".dia").toString(), true);
            sceneTitle = sceneResource.readText();
            sceneDescription = sceneResource.readText();
        }
        int top;
        // The title box starts just below the logo, measured without the bottom minimum.
        if ((top = GameState.instance.getLogoHeight(false)) < 0) top = 0;
        sceneBox = MenuDialog.create(top, ScreenCanvas.screenHeight - top, (byte) 0, (byte) 2, sceneTitle, true, true, false);
        startMenu = MenuDialog.create(new String[]{"Start Scene", "Main Menu"}, (byte) 1, ScreenCanvas.screenHeight, "", 0);
        returnPrompt = null;
        // State 2 is the normal entry point; the overlap check below can then hide the menu.
        setState((byte) 2);
        // When the scene box bottom plus 2 exceeds startMenu.top, the start menu is hidden and
        // the box auto-scrolls until action 8 completes it.
        if (state == 2 && sceneBox.bottom + 2 > startMenu.top)
        {
            startEnabled = false;
            sceneBox.autoScroll = true;
        }
        initialized = true;
    }

    private void setState(byte newState)
    {
        state = newState;
        switch (newState)
        {
            case 1 :
            {
                // The description box is centred between the scene box bottom and the bottom
                // margin.
                int mid = (sceneBox.bottom + (ScreenCanvas.screenHeight - ScreenCanvas.margin)) >> 1;
                int availHeight = ScreenCanvas.screenHeight - ScreenCanvas.margin - sceneBox.bottom;
                descriptionBox = MenuDialog.create(mid, availHeight, (byte) 2, (byte) 2, sceneDescription, false, true, true);
                break;
            }
            case 3 :
                returnPrompt = MenuDialog.create("Return to Main Menu?", false, (byte) 2);
                returnPrompt.confirmMode = true;
                break;
        }
    }

    public final void handleKey(int key, int action)
    {
        switch (state)
        {
            case 1 :
                // Action 98 backs out one state: 1 to 2, 2 to 3, and 3 back to 2.
                if (action == 98)
                {
                    setState((byte) 2);
                    break;
                }
                if (descriptionBox.handleKey(key, action))
                {
                    // The reader already positioned after the title and description is handed to
                    // the game, and cached images are dropped for it to reload.
                    GameState.instance.switchScreen((byte) 7, 0, sceneResource);
                    SceneState.titleArt = null;
                    GameState.logoImage = null;
                }
                break;
            case 2 :
                if (!startEnabled)
                {
                    // While the start menu is hidden only action 8 reaches the scene box, and the
                    // menu appears once the box reports completion.
                    if (action == 8 && sceneBox.handleKey(key, action) && !startEnabled) startEnabled = true;
                    break;
                }
                if (action == 98)
                {
                    setState((byte) 3);
                    break;
                }
                if (startMenu.handleKey(key, action))
                {
                    String selected;
                    // Choices are matched by their text, so these strings must match the labels
                    // passed to the menu in initScene.
                    if ((selected = (String) startMenu.getSelected()).equals("Start Scene"))
                    {
                        SoundPlayer.stopSound();
                        SoundPlayer.playSound("level_begin", false);
                        setState((byte) 1);
                        break;
                    }
                    if (selected.equals("Main Menu")) setState((byte) 3);
                }
                break;
            case 3 :
                if (action == 98)
                {
                    setState((byte) 2);
                    break;
                }
                if (returnPrompt.handleKey(key, action))
                {
                    String selected;
                    if ((selected = (String) returnPrompt.getSelected()).equals("Yes"))
                    {
                        Game.showOverlay = false;
                        // Confirming resets the screen stack to a type 3 screen with arg 17.
                        GameState.instance.switchScreen((byte) 3, 17, null);
                        SceneState.titleArt = null;
                        GameState.logoImage = null;
                    }
                    else
                    {
                        setState((byte) 2);
                    }
                }
                break;
        }
    }

    public final boolean render(Graphics g)
    {
        // Setup runs here rather than in the constructor, so boxes are sized from the current logo
        // and screen.
        initScene();
        if (SceneState.titleArt == null) SceneState.loadTitleArt();
        int topY = GameState.instance.getLogoHeight(true);
        // Uses the same centring below the logo as the loading view in runFrame.
        int artY = topY + ((ScreenCanvas.screenHeight - topY - SceneState.titleArt.getHeight()) >> 1);
        ScreenCanvas.drawImageWithBackdrop(g, SceneState.titleArt, 0, ScreenCanvas.screenHeight, SceneState.tintMap[0], 1, -1, artY);
        GameState.instance.drawLogo(g, false);
        switch (state)
        {
            case 1 :
                sceneBox.paint(g);
                descriptionBox.paint(g);
                // Only the description state sets this bottom icon frame.
                ScreenCanvas.setBottomIconFrame((byte) 2);
                break;
            case 2 :
                sceneBox.paint(g);
                if (startEnabled) startMenu.paint(g);
                break;
            case 3 :
                returnPrompt.paint(g);
                break;
        }
        return false;
    }
}
