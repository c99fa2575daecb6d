/*
 * Runs the game as a MIDlet: the constructor stores itself statically so quit can end the app, and
 * startApp shows one shared GameScreen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
   
   static CatMID instance;
   
    /** Creates a new instance of CatMID */
    public CatMID() { instance=this; }

    public void startApp() {
        // Created only once, so a resume after pauseApp reuses the same screen.
        if(canvas==null) canvas=new GameScreen();
        Display.getDisplay(this).setCurrent(canvas);
       canvas.showNotify();
    }
    public void pauseApp() { canvas.hideNotify(); }
    public void destroyApp(boolean unconditional) { } 
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance=null;
    }
    public static GameScreen canvas;
}
