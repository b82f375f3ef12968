/**
 * Input and layout callbacks that a screen hosted by the canvas must accept.
 */
public interface KeyHandler {

    void onKeyDown(int keyCode);

    void onKeyUp(int keyCode);

    void onKeyRepeat(int keyCode);

    void setPosition(int x, int y);

    void setSize(int w, int h);

    void setOffset(int dx, int dy);

    void refresh();
}
