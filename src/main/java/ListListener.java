/**
 * Callback for commands and refresh events triggered in a ScrollingList.
 */
public interface ListListener
{
    /**
     * action is 1 select, 2 right soft key or 3 left soft key; param is the selected index.
     */
    void onCommand(ScrollingList scrollingList, int action, int param);
    void onRefresh(ScrollingList scrollingList);
}
