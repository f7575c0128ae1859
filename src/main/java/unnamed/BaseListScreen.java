package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A canvas list: a title bar, rows of itemHeight from listTop to listBottom and a scroll bar on
 * the right. The subclass loads its rows in refreshLayout, which runs on the thread the subclass
 * starts, and draws the title and each row in paintTitle and paintItem.
 */
public abstract class BaseListScreen extends BaseCanvas implements Runnable {
    /** Width of the rows: the screen width less the scroll bar. */
    protected int width;
    protected int itemCount = 0;
    protected int topIndex = 0;
    protected int selectedIndex = 0;
    protected int itemHeight;
    protected int visibleCount;
    protected int listTop;
    protected int listBottom;
    /** Height above and below the rows: the title bar. */
    protected int reservedHeight;
    protected int scrollBarWidth = 8;
    /** Centre of the scroll thumb; 0 pins it to the top of the track. */
    protected int thumbY = 0;
    protected int thumbHeight = 0;
    /** -1 no press, 1 pressed on a row, 2 pressed on the scroll bar, 0 dragged. */
    protected int pointerState = -1;

    protected BaseListScreen() {
        width = MailResources.screenWidth - scrollBarWidth;
        itemHeight = MailResources.listItemHeight;
        listTop = titleHeight();
        reservedHeight = titleHeight();
        visibleCount = (MailResources.screenHeight - reservedHeight) / itemHeight;
        listBottom = listTop + itemHeight * visibleCount;
    }

    /** Loads the rows and sets the scroll bar. */
    protected abstract void refreshLayout();

    public abstract void paintTitle(Graphics g);

    public abstract void paintItem(int index, Graphics g);

    public void run() {
        refreshLayout();
    }

    public final int titleHeight() {
        return MailResources.mediumFontHeight + 10;
    }

    public final int getTopY() {
        return listTop;
    }

    public final int getItemHeight() {
        return itemHeight;
    }

    public final int getItemCount() {
        return itemCount;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /** Selects the row with the given list index; the top row stays while that row is in view. */
    public final void setTopIndex(int index) {
        selectedIndex = index;
        if (selectedIndex < topIndex) {
            topIndex = selectedIndex;
        } else if (selectedIndex >= topIndex + visibleCount) {
            topIndex = selectedIndex - visibleCount + 1;
        }
    }

    /** Moves the selection by step rows, held between the first and the last row. */
    public final void moveSelection(int step) {
        selectedIndex += step;
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (selectedIndex > itemCount - 1) {
            selectedIndex = itemCount - 1;
        }
    }

    /**
     * Scrolls after the selection moved by step rows so the selected row is in view, held between
     * the first and the last page, and moves the scroll thumb with it.
     */
    public final void scrollBy(int step) {
        if (selectedIndex < topIndex) {
            topIndex = selectedIndex;
        } else if (selectedIndex >= topIndex + visibleCount) {
            topIndex = selectedIndex - visibleCount + 1;
        }
        if (topIndex > itemCount - visibleCount) {
            topIndex = itemCount - visibleCount;
        }
        if (topIndex < 0) {
            topIndex = 0;
        }
        placeThumb();
    }

    /** The visible row (0 the top one) at y, or -1 outside the rows. */
    public final int indexAt(int x, int y) {
        if (y < listTop || y >= listBottom) {
            return -1;
        }
        int index = (y - listTop) / getItemHeight();
        if (topIndex + index >= itemCount) {
            return -1;
        }
        return index;
    }

    /** True when x, y lies on the tick and icon part of the visible row index. */
    public final boolean isOnItem(int x, int y, int index) {
        return index != -1 && x >= 0 && x < 36 && indexAt(x, y) == index;
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int i = topIndex; i < topIndex + visibleCount && i < itemCount; i++) {
            paintItem(i, g);
        }
        paintScrollBar(g);
        paintTitle(g);
    }

    private void paintScrollBar(Graphics g) {
        if (itemCount <= visibleCount) {
            return;
        }
        int x = MailResources.screenWidth - scrollBarWidth;
        g.setColor(0xDDDDDD);
        g.fillRect(x, listTop, scrollBarWidth, listBottom - listTop);
        int top = thumbY - thumbHeight / 2;
        if (top < listTop) {
            top = listTop;
        }
        if (top > listBottom - thumbHeight) {
            top = listBottom - thumbHeight;
        }
        g.setColor(0x3A6EA5);
        g.fillRect(x + 1, top, scrollBarWidth - 2, thumbHeight);
    }

    /** Keeps the thumb in step with topIndex after a scroll. */
    private void placeThumb() {
        if (itemCount <= visibleCount) {
            return;
        }
        int track = listBottom - listTop;
        thumbHeight = track * visibleCount / itemCount;
        if (topIndex == 0) {
            thumbY = 0;
        } else if (topIndex == itemCount - visibleCount) {
            thumbY = listBottom - scrollBarWidth / 2;
        } else {
            thumbY = topIndex * track / itemCount + thumbHeight / 2 + listTop;
        }
    }

    /** Fills a bar: style 0 the title bar, style 1 the selected row. */
    protected final void fillBar(Graphics g, int x, int y, int w, int h, int style) {
        if (style == 0) {
            g.setColor(0x3A6EA5);
        } else {
            g.setColor(0xBFD8F5);
        }
        g.fillRect(x, y, w, h);
    }

    /**
     * A press on a row selects it; a press on the scroll bar above or below the thumb pages up or
     * down.
     */
    protected void pointerPressed(int x, int y) {
        int index = indexAt(x, y);
        if (x > MailResources.screenWidth - scrollBarWidth && itemCount > visibleCount
                && y >= listTop && y < listBottom) {
            pointerState = 2;
            int step = y < thumbY ? -visibleCount : visibleCount;
            selectedIndex = topIndex;
            moveSelection(step);
            topIndex += step;
            scrollBy(0);
        } else if (index != -1) {
            pointerState = 1;
            selectedIndex = topIndex + index;
        } else {
            pointerState = -1;
        }
        repaint();
    }
}
