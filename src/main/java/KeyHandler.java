/**
 * Key, pointer and refresh callbacks that a screen hosted by the canvas must accept.
 */
public interface KeyHandler {

    void onKeyDown(int keyCode);

    void onKeyUp(int keyCode);

    void onKeyRepeat(int keyCode);

    void onPointerDown(int x, int y);

    void onPointerUp(int x, int y);

    void onPointerDrag(int x, int y);

    void refresh();
}
