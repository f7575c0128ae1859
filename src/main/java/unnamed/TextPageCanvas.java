/*
 * Shows a .txt attachment one cached page at a time, with a vertical scrollbar for moving between
 * pages and a footer bar for scrolling wide lines sideways. The constructor checks the file
 * extension, then starts a PageLoader thread and this class's own run loop, which waits until the
 * loader reports it is loaded and then sizes the vertical thumb. Key and pointer handlers go
 * through updateScrollState and loadLines, which move the loader position, copy the current page's
 * lines into the fields and set scrollPosition; paint then lays out the text, both scrollbars and
 * the title from those fields. Leaving through the back command or an error alert calls
 * releaseResources, which closes the loader and ends the wait loop.
 */
package unnamed;

import com.jalnovia.main.PEMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable so that run can poll the loader from its own thread; CommandListener for the back and
 * delete commands added in the constructor.
 */
public final class TextPageCanvas extends ReaderCanvas implements Runnable,
		CommandListener {
	
	private MailMessage parentMessage = null; // 父显示屏(MailMessage)
	
	private int attachmentIndex = -1; // 当前附件在邮件中的序号
	
	private MailFolder[] items = null; // 当前邮件所属的文件夹
	
	private Command backCommand = MailResources.backCommand; // 返回指令
	
	/** 当前显示的界面序列编号 */
	private int pageNumber = 0;

	private boolean dirty2 = false;
	
	/** 当前页条目的总数 */
	private int pageTotal = 0;
	
	/** 当前请求页在整篇文档的页序 */
	private int pageCursor = 0;
	
	/**
	 * Cursor of the page most recently taken by loadLines; always set together with pageCursor
	 * there, and read back through getSelectedPage.
	 */
	private int selectedPage = 0;
	
	/** 加载状态：0为正常，其余为错误码 */
	private byte loadState = 0;
	
	/** 上次按键时间 */
	private long lastKeyTime;
	
	/**
	 * Set by updateScrollState: false when a step reached the start or end of the document.
	 * handleNavigateKey marks the canvas active only when this is true and at least three pages
	 * are cached.
	 */
	private boolean canNavigate = true;
	
	private int visibleRows = 3;
	
	/** 滚动位置：0为开头，1为中间，2为末尾 */
	private static int scrollPosition = 0;
	
	/** 根据已加载页数计算的滚动块分段数 */
	private int thumbSegments = 0;
	
	/** 当前邮件所属的文件夹中的位置序号 */
	private int itemIndex = -1;
	
	/**
	 * Screen size captured when the canvas is built; the background fill and scrollRange use it.
	 */
	private int screenWidth = MailResources.screenWidth;
	
	private int screenHeight = MailResources.screenHeight;
	
	/**
	 * The title gets a percentage suffix only when this differs from 100.
	 */
	private int progressPercent = 100;
	
	private byte mode2 = 0;
	
	/*
	 * 字号：0小，1中，2大*/
	private byte fontIndex = 1;
	
	/*
	 * 存放当前显示屏之前的显示屏*/
	
	private Displayable returnScreen = null;
	
	/** 记录文档中显示的文本最大宽度,超过的部分需要拖动滚动条显示 */
	private int maxTextWidth = 0;

	/** 绘制状态标志 */
	private boolean repainting = false;

	/** 触摸按下的区域 */
	private int pressedRegion = -1;

	/** 触摸区域代码 */
	private int thumbRegion = 0, footerThumbRegion = 1, textRegion = 2,
			scrollRegion = 3;
	
	/**
	 * Visible text width (screen width minus the vertical scrollbar, set in the constructor).
	 * Lines wider than this raise maxTextWidth and bring up the footer bar.
	 */
	private int scrollRange = 0;
	
	/**
	 * Rows drawn per screen, starting at topIndex; setRowsPerPage changes it but not scrollLimit.
	 */
	private int rowsPerPage = 8;
	
	/**
	 * Pixel distance between drawn rows; eight rows of 25 take 200 pixels below listTop.
	 */
	private int rowHeight = 25;

	/**
	 * Size of the arrow boxes at both ends of each scrollbar; each track is shortened by twice
	 * this value.
	 */
	private int margin = 15;
	
	private int textOffset = 0;
	
	/**
	 * Height of the title band; text and the vertical scrollbar start below it.
	 */
	private int listTop = 30;
	
	/**
	 * Width of the vertical scrollbar, also used as the height of each half cap of its thumb.
	 */
	private int scrollbarWidth = 16;
	
	private int listRight = MailResources.screenWidth;
	
	/**
	 * Middle of the vertical thumb in screen coordinates; recomputed by paint from the page
	 * position and used by the pointer hit tests.
	 */
	private int thumbCenterY = 0;

	/**
	 * Vertical thumb height: run sets it to the track length divided by thumbSegments, paint may
	 * recompute it from pageTotal and the total count, and paint forces it to at least 1.
	 */
	private int thumbHeight = 0;

	/**
	 * Index in lines2 of the first drawn row; pointer paging resets it to 0, and clampScroll keeps
	 * it between 0 and lines2.length - rowsPerPage + 1.
	 */
	private int topIndex = 0;

	private int footerHeight = 16;

	private int unusedY = 0;

	/**
	 * Field initializers run in declaration order, so footerHeight and margin must stay declared
	 * above the fields derived from them.
	 */
	private int footerTop = MailResources.screenHeight - footerHeight;

	/**
	 * Width of the footer thumb; paint sets it in proportion to scrollRange / maxTextWidth.
	 */
	private int thumbWidth = 0;

	/**
	 * Right edge of the text area beside the vertical scrollbar; the horizontal track runs from
	 * margin to listRightEdge - margin.
	 */
	private int listRightEdge = MailResources.screenWidth - scrollbarWidth;

	private int screenBottom = MailResources.screenHeight;

	/**
	 * Centre of the footer thumb; starts at margin and is clamped by paint and by the key and
	 * pointer handlers.
	 */
	private int thumbX = margin;

	/**
	 * Equals footerTop, so the text area ends where the footer bar begins.
	 */
	private int listBottom = MailResources.screenHeight - footerHeight;

	private int scratchA = 0;

	private int scratchB = 0;

	private int horizontalScroll = 0;// 横向滚动偏移

	private int scrollStep = 100;// 按键横向滚动步长

	/**
	 * Path given to PageLoader; the text after its last dot decides whether the file is shown at
	 * all.
	 */
	private String fileName;
	
	/**
	 * Title drawn in the top band; paint may append a progress percentage and shorten it with
	 * "...".
	 */
	private String documentTitle;
	
	/*
	 * 文档分页加载器*/
	private PageLoader loader = null;
	
	/*
	 * 界面线程与加载线程*/
	private Thread uiThread = null, loaderThread = null;
	
	/**
	 * maxTextSize times rowsPerPage, computed once in the constructor.
	 */
	private int scrollLimit;

	/**
	 * Lines of the page on screen, replaced by loadLines. It stays null until the loader has a
	 * first page, and paint and keyPressed test for that.
	 */
	private String[] lines2 = null;
	
	// Signals thread to run
	private boolean running = true;
	
	private int counter = 0;
	
	/** 当前正在浏览的文档 */
	private Attachment owner = null;
	
	/*
	 * 打开方式,2或3时不恢复阅读位置,3时无删除指令*/
	private int openMode = 0;
	
	/**
	 * Scrollbar bitmaps loaded in the constructor; paint replaces each one with a scaled copy from
	 * StringUtil.scaleImage before drawing it.
	 */
	private Image topCapImage = null;
	
	private Image bottomCapImage = null;
	
	private Image thumbImage = null;
	
	private Image trackImage = null;
	
	private Image thumbTopImage = null;
	
	private Image thumbBottomImage = null;
	
	/*
	 * owner:当前正在浏览的文档*/
	public TextPageCanvas(Attachment owner, String title,
			Displayable returnScreen, int openMode, String fileName) {
		// A failed image load only prints the trace. The fields from the failing image onward stay
		// null, and paint still passes them to scaleImage.
		try {
			// 尝试加载图片资源
			topCapImage = null;
			topCapImage = Image.createImage("/scl_top.png");
			bottomCapImage = null;
			bottomCapImage = Image.createImage("/scl_bot.png");
			thumbImage = null;
			thumbImage = Image.createImage("/scl_car.png");
			thumbTopImage = null;
			thumbTopImage = Image.createImage("/scl_cartop.png");
			thumbBottomImage = null;
			thumbBottomImage = Image.createImage("/scl_carbot.png");
			trackImage = null;
			trackImage = Image.createImage("/scl_back.png");

		} catch (IOException ie) {
			ie.printStackTrace();
		}

		this.documentTitle = title;
		this.returnScreen = returnScreen;

		this.owner = owner;
		this.openMode = openMode;

		scrollLimit = maxTextSize * rowsPerPage;

		// forward is static and shared with any earlier reader, so it is set to forward before
		// loading starts.
		PageLoader.forward = true;
		this.fileName = fileName;

		String fileType = "";

		// Scans from the end for the last dot that is not the final character. "notes.TXT" gives
		// "TXT", which is accepted after trimming and lower-casing; "notes" or "notes." leave
		// fileType empty, which counts as unsupported.
		if (this.fileName != null && !this.fileName.equals("")) {
			if (this.fileName.indexOf(".") >= 0) {
				char[] chars = this.fileName.toCharArray();

				for (int m = chars.length - 1; m >= 0; m--) {
					if (chars[m] == '.' && m != chars.length - 1) {
						fileType = this.fileName.substring(m + 1, this.fileName
								.length());
						break;
					}
				}
			}
		}

		// 画面解析
		if (!fileType.trim().toLowerCase().equals("txt")) { // 不是txt
			// Files other than txt never start a loader; the next paint shows the unsupported
			// message and leaves through releaseResources.
			loadState = 1;

		} else { // txt
			loader = new PageLoader(fileName, this, (byte) 0, null, null);

			// fontIndex is fixed at 1, so the loader wraps lines with the medium font, which is
			// also the font paint selects for index 1. Both switches must agree, or wrapped widths
			// will not match the drawn text.
			fontIndex = 1;
			switch (fontIndex) {
			case 0: {
				loader.setFont(MailResources.smallFont);
				break;
			}
			case 1: {
				loader.setFont(MailResources.mediumFont);
				break;
			}
			case 2: {
				loader.setFont(MailResources.largeFont);
				break;
			}
				
			}

			// Modes 2 and 3 start from the beginning; every other mode resumes from the position
			// stored in the attachment's status.
			if (openMode != 2 && openMode != 3) {
				loader.setPosition(owner.getStatus());
			}

			// The loader thread fills the page window; the second thread runs this class's run
			// loop, which notices when the loader reports it is loaded.
			loaderThread = new Thread(loader);
			loaderThread.start();

			// 启动等待加载完成的线程
			if (uiThread == null) {

				uiThread = new Thread(this);
			}
			uiThread.start();
		}

		addCommand(backCommand);
		// Text width is everything left of the vertical scrollbar, e.g. 240 - 16 = 224.
		scrollRange = screenWidth - scrollbarWidth;

		// Mode 3 opens without a delete command.
		if (openMode != 3) {
			addCommand(MailResources.deleteCommand);
		}
		this.setCommandListener(this);
	}

	/*
	 * 绘制文档内容、滚动条与标题*/
	protected final void paint(Graphics g) {
		
		// Must match the font the constructor gave the loader, so measured widths and drawn text
		// agree.
		switch (fontIndex) {
		case 0: {
			g.setFont(MailResources.smallFont);
			break;
		}
		case 1: {
			g.setFont(MailResources.mediumFont);
			break;
		}
		case 2: {
			g.setFont(MailResources.largeFont);
			break;
		}
		}
		g.getFont().stringWidth("-");
		g.getFont().stringWidth("薪");
		
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		switch (loadState) {
		case 0: { // 文档正常
			if (lines2 == null) {
				// 暂定样式，用于统一加载中显示方法
				g.drawString(MailResources.readingDataMsg, 6, 6, Graphics.LEFT
						| Graphics.TOP);

				lines2 = loadLines(0);
				// No page yet: the reading message stays until the loader repaints.
				if (lines2 == null) {
					return;
				}
			}
			
			// horizontal scroll
			for (int i = 0; i < lines2.length; i++) {
				int spaceWidth = g.getFont().stringWidth(" ");
				int lineWidth = (lines2[i].length() - lines2[i].trim().length())* spaceWidth;
				lineWidth += g.getFont().stringWidth(lines2[i]);
				if (lineWidth > scrollRange && lineWidth > maxTextWidth) {
					maxTextWidth = lineWidth;
				}
			}
			// The footer thumb shows the visible share. With listRightEdge 224 and margin 15 the
			// track is 194; with scrollRange 224 and maxTextWidth 448, thumbWidth is 194 * 224 /
			// 448 = 97.
			if (maxTextWidth > scrollRange) {
				thumbWidth = (listRightEdge - 2 * margin) * scrollRange
						/ maxTextWidth;
			}
			// Once the text fits again, any leftover sideways offset is dropped.
			if (maxTextWidth < scrollRange && horizontalScroll > 0) {
				horizontalScroll = 0;
			}

			// draw contents
			g.setColor(0xffffff);
			g.fillRect(0, listTop, listRight, listBottom - listTop);

			if (horizontalScroll < 0) {// 横向拖动滚动条的值
				horizontalScroll = 0;
			}

			if (topIndex < 0) {
				topIndex = 0;
			}
			
			if (lines2 == null) {

				lines2 = loadLines(0);
			}

			// Draws at most rowsPerPage rows starting at topIndex. Each row is rowHeight below the
			// previous one and is shifted left by horizontalScroll from a 10-pixel indent.
			for (int i = 0; i < rowsPerPage; i++) {
				if (topIndex + i + (0 * rowsPerPage) < lines2.length) {
					int k = topIndex + i + (0 * rowsPerPage);
					lines2[k] = Bootstrap.normalize(lines2[k]);
					g.setColor(0x000000);
					if (lines2 == null) {

						lines2 = loadLines(0);
					}
					g.drawString(lines2[k], -horizontalScroll + 10, listTop + ((k - topIndex) * rowHeight), Graphics.LEFT
									| Graphics.TOP);
				}
			}
			// Paints a 6-pixel white strip over the left edge, so text shifted by horizontalScroll
			// does not run to the screen border.
			g.setColor(0xffffff);
			g.fillRect(0, 0, 6, MailResources.screenHeight);
			
			// draw scrollbar
			loader.setPaused(false);
			// Loading is unpaused on every paint. The scrollbar is drawn only when the loader has
			// two or more pages, or no page list at all.
			if (loader.getPages() == null || loader.getPages().size() >= 2) {
				trackImage = StringUtil.scaleImage(trackImage, scrollbarWidth, listBottom - listTop - 2 * margin);
				g.drawImage(trackImage, MailResources.screenWidth - scrollbarWidth, listTop + margin, Graphics.LEFT | Graphics.TOP);

				topCapImage = StringUtil.scaleImage(topCapImage, scrollbarWidth, margin);
				bottomCapImage = StringUtil.scaleImage(bottomCapImage, scrollbarWidth, margin);

				g.drawImage(topCapImage, MailResources.screenWidth
						- scrollbarWidth, listTop, Graphics.LEFT | Graphics.TOP);
				
				g.drawImage(bottomCapImage, MailResources.screenWidth
						- scrollbarWidth, listBottom - margin, Graphics.LEFT
						| Graphics.TOP);

				g.setColor(0x00C0C0C0);
				// Keeps the whole thumb between the two arrow boxes.
				if (thumbCenterY < listTop + thumbHeight / 2 + margin) {//滚动条顶端
					thumbCenterY = listTop + thumbHeight / 2 + margin;
				}
				if (thumbCenterY > listBottom - thumbHeight / 2 - margin) {// 底部
					thumbCenterY = listBottom - thumbHeight / 2 - margin - 1;
				}

				// At the start of the document pageNumber returns to 0, which selects the initial
				// thumb sizing below.
				if (scrollPosition == 0) {
					pageNumber = 0;
				}
				int y;
				if (thumbSegments <= 2) {

					// With one or two pages the thumb is track / thumbSegments tall and scrollPosition
					// picks the slot. Example: track 244, two pages, scrollPosition 1 gives y =
					// listTop + margin + 122.
					y = listTop + margin + scrollPosition * thumbHeight;
				} else {
					// getTotalCount returns text, which is parsed on every paint. With six
					// segments the thumb reflects the position in the whole document rather than a
					// fixed slot.
					int total = Integer.parseInt(loader.getTotalCount());
					if (pageNumber == 0) {// 初始
						// Example: track 244, pageTotal 500, total 2000 gives 244 * 500 / 2000 / 2
						// = 30 pixels.
						thumbHeight = (listBottom - (margin << 1) - listTop)
								* pageTotal / total / 2;
						y = listTop + margin + pageNumber * thumbHeight;
					} else if (scrollPosition == 2) {// 已到末尾
						y = listBottom - margin - thumbHeight;
					} else {
						// Example: track 244, pageCursor 1000 and total 2000 give y = listTop +
						// margin + 122, the middle of the track.
						y = listTop + margin + (listBottom
								- (margin << 1) - listTop)
								* pageCursor / total;
					}
				}

				thumbCenterY = y + thumbHeight / 2;
				// Keeps thumbHeight at least 1 for the drawing below and for later hit tests that
				// halve it.
				if (thumbHeight == 0) {
					thumbHeight = 1;
				}
				// A thumb taller than one scrollbar width gets a stretched body between two
				// half-width caps, e.g. height 40 and width 16 give a 23-pixel body. A shorter
				// thumb is drawn as the two caps alone, centred on thumbCenterY.
				if (thumbHeight - 1 - scrollbarWidth > 0) {
					thumbImage = StringUtil.scaleImage(thumbImage, scrollbarWidth, thumbHeight - 1 - scrollbarWidth);
					g.drawImage(thumbImage, MailResources.screenWidth
							- scrollbarWidth, thumbCenterY - thumbHeight / 2 + scrollbarWidth / 2, Graphics.LEFT | Graphics.TOP);
					
					thumbTopImage = StringUtil.scaleImage(thumbTopImage, scrollbarWidth, scrollbarWidth / 2);
					g.drawImage(thumbTopImage, MailResources.screenWidth
							- scrollbarWidth, thumbCenterY - thumbHeight / 2, Graphics.LEFT | Graphics.TOP);
					
					thumbBottomImage = StringUtil.scaleImage(thumbBottomImage, scrollbarWidth, scrollbarWidth / 2);
					g.drawImage(thumbBottomImage, MailResources.screenWidth
							- scrollbarWidth, thumbCenterY - thumbHeight / 2 + (thumbHeight - 1 - scrollbarWidth / 2), Graphics.LEFT | Graphics.TOP);

				
				} else {
					thumbTopImage = StringUtil.scaleImage(thumbTopImage, scrollbarWidth, scrollbarWidth / 2);
					g.drawImage(thumbTopImage, MailResources.screenWidth
							- scrollbarWidth, thumbCenterY - scrollbarWidth / 2 , Graphics.LEFT | Graphics.TOP);
					
					thumbBottomImage = StringUtil.scaleImage(thumbBottomImage, scrollbarWidth, scrollbarWidth / 2);
					g.drawImage(thumbBottomImage, MailResources.screenWidth
							- scrollbarWidth, thumbCenterY , Graphics.LEFT | Graphics.TOP);
				}
			}

			// Footer area
			if (!MailResources.linesFit) {
				// The footer bar appears only when some line is wider than the visible text width.
				if (maxTextWidth > scrollRange) {
					MailResources.linesFit = false;
					
					g.setColor(0x00F0F0F0);
					g.fillRect(0, footerTop, MailResources.screenWidth - scrollbarWidth, footerHeight);
					
					g.setColor(0x000000);
					g.drawRect(0, MailResources.screenHeight - footerHeight, margin - 1, footerHeight - 1);
					g.drawRect(MailResources.screenWidth - scrollbarWidth - margin, MailResources.screenHeight - footerHeight, margin - 1, footerHeight - 1);
					
					g.drawLine(0 + margin, MailResources.screenHeight - footerHeight,
							listRightEdge - margin, MailResources.screenHeight - footerHeight);
					g.drawLine(0 + margin, MailResources.screenHeight - footerHeight / 2,
							listRightEdge - margin, MailResources.screenHeight - footerHeight / 2);
					g.drawLine(0 + margin, MailResources.screenHeight - 1,
							listRightEdge - margin, MailResources.screenHeight - 1);

					// footer left arrow
					g.drawLine(0 + margin / 3, footerTop + footerHeight / 2,
							0 + margin * 2 / 3, footerTop + footerHeight * 2 / 3);
					g.drawLine(0 + margin / 3, footerTop + footerHeight / 2,
							0 + margin * 2 / 3, footerTop + footerHeight / 3);

					// footer right arrow
					g.drawLine(listRightEdge - margin / 3, screenBottom
							- footerHeight / 2, listRightEdge - margin * 2 / 3,
							screenBottom - footerHeight * 2 / 3);
					g.drawLine(listRightEdge - margin / 3, screenBottom
							- footerHeight / 2,
							listRightEdge - margin * 2 / 3, screenBottom
									- footerHeight / 3);

					// progress thumb
					g.setColor(0x00C0C0C0);
					// Keeps the footer thumb between its arrow boxes.
					if (thumbX < 0 + thumbWidth / 2 + margin) {
						thumbX = 0 + thumbWidth / 2 + margin;
					}
					if (thumbX > listRightEdge - thumbWidth / 2 - margin) {
						thumbX = listRightEdge - thumbWidth / 2 - margin - 1;
					}

					// thumbWidth is shrunk only for this fillRect when the thumb would run past
					// the right arrow box. It is then restored from w, so the hit tests keep the
					// full width.
					int w = thumbWidth;
					int thumbTotalW = MailResources.screenWidth
							- scrollbarWidth - margin;
					int thumbW = thumbTotalW - (thumbX - thumbWidth / 2);
					if (thumbW < thumbWidth) {
						thumbWidth = thumbW;
					}

					g.fillRect(thumbX - thumbWidth / 2,
							MailResources.screenHeight - footerHeight + 1,
							thumbWidth, footerHeight - 2);
					thumbWidth = w;
				}
			}

			// Title band over the top listTop pixels, drawn after the text so that scrolled rows
			// cannot cover it.
			ActionScreen.paintBackground(g, 0, 0, MailResources.screenWidth,
					listTop, 0x0);

			g.setFont(MailResources.smallFont);

			String title = this.documentTitle;

			if (this.progressPercent != 100) {
				title += " (" + this.progressPercent + "%)";
			}

			// Drops characters from the end until the text plus "..." fits in screenWidth - 5. If
			// not even one character fits, the full title is drawn.
			int w = MailResources.screenWidth - 5;
			if (MailResources.smallFont.stringWidth(title) > w) {
				for (int j = title.length() - 1; j > 0; j--) {
					int currWidth = MailResources.smallFont
							.stringWidth(title.substring(0, j) + "...");
					if (currWidth <= w) {
						title = title.substring(0, j) + "...";
						break;
					}
				}
			}

			StringUtil.drawText(title, 5, 5, g, 0,
					0xffffff);

			// Whitens the corner below the vertical scrollbar and beside the footer.
			g.setColor(0xffffff);
			g.fillRect(this.listRightEdge, this.listBottom,
					MailResources.screenWidth - this.listRightEdge,
					MailResources.screenHeight - this.listBottom);

			System.gc();

			this.repainting = false;
			break;
		}
		// Codes 1 to 7 each pick a message, and any other code gives an empty one. The alert
		// returns to the screen built by createReturnScreen, and resources are released because
		// this canvas is being left.
		default: { // 文档异常
			String msg = "";
			switch (loadState) {
			case 1: {
				msg = MailResources.unsupportedAttachDisplayMsg;
				break;
			}
			case 2: {
				msg = MailResources.fetchErrorMsg;
				break;
			}
			case 3: {
				msg = MailResources.bodyTooBigMsg;
				break;
			}
			case 4: {
				msg = MailResources.decodeErrorMsg;
				break;
			}
			case 5: {
				msg = MailResources.scaleErrorMsg;
				break;
			}
			case 6: {
				msg = MailResources.noDataMsg;
				break;
			}
			case 7: {
				msg = MailResources.unknownErrorMsg;
				break;
			}
			}
			// 送给AlertScreen
			final Displayable returnScreen = createReturnScreen();
			final Displayable alertScreen = new AlertScreen(msg, returnScreen,
					MailResources.backCommand, null, null, (byte) 0);
			PEMidlet.instance.setScreen(alertScreen);
			this.releaseResources();
		}
		}
	}

	/**
	 * Busy-polls the loader until isLoaded reports true, then sizes the vertical thumb once. One
	 * cached page gives one segment, two give two, and three or more give six; with a 244-pixel
	 * track, six segments make a 40-pixel thumb. Clearing running at the end stops the loop after
	 * that single pass.
	 */
	public final void run() {
		// releaseResources clears the field when the user leaves; the loop then ends.
		PageLoader pageLoader = loader;
		while (running && loader != null) {
			if (pageLoader.isLoaded()) {
				if (pageLoader.getPages().size() < 2) {
					thumbSegments = 1;
				} else if (pageLoader.getPages().size() == 2) {
					thumbSegments = 2;
				} else {
					thumbSegments = 3;
				}
				if (thumbSegments == 3) {
					thumbSegments = 6;
				}
				thumbHeight = (listBottom - (margin << 1) - listTop)
						/ thumbSegments;// thumbHeight初始化
				scrollPosition = 0;
				repaint();
				running = false;
			}
		}
	}
	
	/**
	 * Up and down are routed to page navigation only while the canvas is not active. Left and
	 * right move horizontalScroll by scrollStep and place the footer thumb where that offset maps.
	 * Example: track 194, thumbWidth 97, maxTextWidth 448, scrollRange 224 and horizontalScroll
	 * 100 give thumbX = 15 + 97 * 100 / 224 + 48 = 106.
	 */
	protected final void keyPressed(int keyCode) {
		// With no page loaded there is nothing to scroll.
		if (lines2 == null || lines2.length <= 0) {
			return;
		}

		// keyRepeated measures its 100 ms throttle from this timestamp.
		this.lastKeyTime = System.currentTimeMillis();
		// check user actions
		if (!super.active
				&& (keyCode == MailResources.keyUp || keyCode == MailResources.keyDown)) {
			handleNavigateKey(keyCode);
			return;
		}

		if (keyCode == MailResources.keyLeft) {
			if (MailResources.linesFit) {
				return;
			} else if (thumbX - thumbWidth / 2 - margin <= 0) {
				return;
			} else {
				horizontalScroll -= scrollStep;
				thumbX = 0
						+ margin
						+ (listRightEdge - 2 * margin - thumbWidth)
								* horizontalScroll
								/ (maxTextWidth - scrollRange) + thumbWidth / 2;
			}
		} else if (keyCode == MailResources.keyRight) {
			if (MailResources.linesFit) {
				return;
			} else {
				horizontalScroll += scrollStep;
				thumbX = 0
						+ margin
						+ (listRightEdge - 2 * margin - thumbWidth)
								* horizontalScroll
								/ (maxTextWidth - scrollRange) + thumbWidth / 2;
			}
		}

		// Applies the same limits as paint, so both thumbs stay between their arrow boxes before
		// the offsets are clamped.
		if (thumbCenterY - thumbHeight / 2 - margin < listTop) {
			thumbCenterY = thumbHeight / 2 + margin + listTop;
		}
		if (thumbCenterY + thumbHeight / 2 + margin > listBottom) {
			thumbCenterY = listBottom - thumbHeight / 2 - margin;
		}
		if (thumbX - thumbWidth / 2 - margin < 0) {
			thumbX = thumbWidth / 2 + margin;
		}
		if (thumbX + thumbWidth / 2 + margin > listRightEdge) {
			thumbX = listRightEdge - thumbWidth / 2 - margin;
		}

		this.clampScroll();

		repaint();
	}
	
	private synchronized void handleNavigateKey(int keyCode) {

		if (keyCode == MailResources.keyUp) {
			// Position 0 means the view is already at the start, so there is nothing to go back
			// to.
			if (scrollPosition == 0) {
				return;
			}

			// Order matters: updateScrollState first sets the loader direction and position,
			// loadLines then reads the page window under that direction, and pageNumber follows.
			updateScrollState(-1);
			loadLines(-1);
			pageNumber--;

			// Keeps pageNumber above 0 when not at the start, because paint's pageNumber 0 branch
			// recomputes thumbHeight as the initial size.
			if (scrollPosition > 0 && pageNumber == 0) {
				pageNumber = 1;
			}
			repaint();
			// Only a successful step with three or more cached pages marks the canvas active;
			// after that, keyPressed stops routing up and down here.
			if (loader.getPages() == null || loader.getPages().size() < 3 || !canNavigate) {
				return;
			}
			super.active = true;
		} else if (keyCode == MailResources.keyDown) {
			// Position 2 means the end has been reached.
			if (scrollPosition == 2) {
				return;
			}

			updateScrollState(1);
			loadLines(1);
			pageNumber++;
			repaint();

			if (loader.getPages() == null || loader.getPages().size() < 3 || !canNavigate) {
				return;
			}
			super.active = true;
		}
	}
	
	/**
	 * A held left or right key scrolls at most once per 100 ms, timed from lastKeyTime; repeats of
	 * up and down are ignored. Right also stops once the thumb touches the right arrow box.
	 */
	protected final void keyRepeated(int keyCode) {
		long current = System.currentTimeMillis();

		if (keyCode == MailResources.keyLeft) {
			if (MailResources.linesFit) {
				return;
			} else {
				if (current - lastKeyTime >= 100L) {
					lastKeyTime = current;

					if (thumbX - thumbWidth / 2 - margin < 0) {
						return;
					}
					horizontalScroll -= scrollStep;
					thumbX = 0
							+ margin
							+ (listRightEdge - 2 * margin - thumbWidth)
									* horizontalScroll
									/ (maxTextWidth - scrollRange)
							+ thumbWidth / 2;
				}
			}
		} else if (keyCode == MailResources.keyRight) {
			if (MailResources.linesFit) {
				return;
			} else {
				long now = System.currentTimeMillis();
				if (now - lastKeyTime >= 100L) {
					lastKeyTime = now;
					if (thumbX + thumbWidth / 2 + margin >= listRightEdge) {
						return;
					} else {
						horizontalScroll += scrollStep;
					}
					thumbX = 0
							+ margin
							+ (listRightEdge - 2 * margin - thumbWidth)
									* horizontalScroll
									/ (maxTextWidth - scrollRange)
							+ thumbWidth / 2;
				}
			}
		}
		if (keyCode == MailResources.keyRight
				|| keyCode == MailResources.keyLeft) {

			if (thumbCenterY - thumbHeight / 2 - margin < listTop) {
				thumbCenterY = thumbHeight / 2 + margin + listTop;
			}
			if (thumbCenterY + thumbHeight / 2 + margin > listBottom) {
				thumbCenterY = listBottom - thumbHeight / 2 - margin;
			}
			if (thumbX - thumbWidth / 2 - margin < 0) {
				thumbX = thumbWidth / 2 + margin;
			}
			if (thumbX + thumbWidth / 2 + margin > listRightEdge) {
				thumbX = listRightEdge - thumbWidth / 2 - margin;
			}

			this.clampScroll();

			repaint();
		}
	}

	/** 设置单次导航逻辑*/
	private void updateScrollState(int step) {
		// Sets the loader direction from the sign of step, then classifies the loader position.
		// Reaching the total going forward, or the matching backward cases, clears canNavigate and
		// puts scrollPosition at an end. Positions -1 and -2 have their own branches, and anything
		// else is an ordinary middle step with scrollPosition 1.
		int position = loader.getPosition();

		if (step > 0) {
			loader.forward = true;
		} else {
			loader.forward = false;
		}
		
		
		// && binds tighter than ||, so the third clause means "at or past the total and already at
		// the end". Example: total 2000, position 1500 and offset 500 moving forward match, which
		// sets scrollPosition 2.
		if ((position < 0 && position != -1 && step < 0)
				|| (((position + loader.getOffset()) >= Integer.parseInt(loader
						.getTotalCount())) && step > 0)
				|| ((position + loader.getOffset()) >= Integer.parseInt(loader
						.getTotalCount())) && scrollPosition == 2 || position == 1&&step>0) {// 正向到底不再滚动
			canNavigate = false;

			if (loader.forward) {
				scrollPosition = 2;

			} else {
				scrollPosition = 0;
			}
			// Position 1 going forward jumps the loader to total minus offset.
			if(position == 1&&step>0){
				loader.setPosition(Integer.parseInt(loader.getTotalCount())-loader.getOffset());
			}
			// Going back from exactly the total resets the loader to 0 and counts the view as the
			// middle.
			if((!loader.forward && ((position + loader.getOffset()) == Integer.parseInt(loader.getTotalCount())) )){
				loader.setPosition(0);
				scrollPosition = 1;
			}
		} else if ((step < 0 && (position == -2 || position == -1))) {
			canNavigate = false;
			scrollPosition = 0;
			if(position == -1){
				loader.setPosition(-2);
			}
		} else if ((step > 0 && (position == -1 || position == -2))) {
			// Going forward from -1 or -2 continues after the third cached page, at its cursor
			// plus its total.
			canNavigate = true;
			scrollPosition = 1;
			loader.setPosition(
					((PageEntry)loader.getPages().elementAt(2)).getCursor()
					+((PageEntry)loader.getPages().elementAt(2)).getTotal());
		}
		else {
			canNavigate = true;
			scrollPosition = 1;
			if(position == -1 || position ==-2){
				loader.setPosition(0);
			}
		}
	}
	
	/**
	 * Turns step -1, 0 or 1 into page-window index 0, 1 or 2, and copies that page's lines, cursor
	 * and total into the fields; step 0 loads only when nothing is shown yet. With one cached page
	 * that page is used; with two, steps -1 and 0 pick the first page and step 1 picks the second.
	 * With three or more, String entries are placeholders that cannot be shown. Returns null when
	 * the chosen entry is not a PageEntry.
	 */
	private String[] loadLines(int step) {
		if ((step != 0)
				|| (lines2 == null && step == 0)) {
			
			// step -1, 0 or 1 becomes an index 0, 1 or 2 into the loader's page window;
			// anything outside 0..2 leaves lines2 as it is.
			int newPage = step + 1;
			
			// A backward step at position 0 moves the loader to 1 and shows the middle entry.
			if (!loader.forward && loader.getPosition() ==0) {
				loader.setPosition(1);
				newPage = 1;
			}else if(!loader.forward && loader.getPosition() ==-2){
				newPage = 1;
			}
			
			if (newPage > 2 || newPage < 0) {
				return lines2;
			}
			if (loader != null && loader.getPages() != null
					&& loader.getPages().size() != 0) {
				if (loader.getPages().size() == 1) { // 取单页信息
					
					if (!(loader.getPages().elementAt(0) instanceof PageEntry)) {
						return null;
					}
					selectedPage = ((PageEntry) loader.getPages().elementAt(0))
							.getCursor();
					lines2 = ((PageEntry) loader.getPages().elementAt(0)).getLines();
					pageCursor = ((PageEntry) loader.getPages().elementAt(0))
							.getCursor();
					pageTotal = ((PageEntry) loader.getPages().elementAt(0))
							.getTotal();

				} else if (loader.getPages().size() == 2) { // 取双页信息
					
					if (newPage == 0 || newPage == 1) {
						newPage = 0;
						scrollPosition = 0;
					} else if (newPage == 2) {
						newPage = 1;
						scrollPosition = 1;
					}

					if (!(loader.getPages().elementAt(newPage) instanceof PageEntry)) {
						return null;
					}
					selectedPage = ((PageEntry) loader.getPages().elementAt(
							newPage)).getCursor();
					lines2 = ((PageEntry) loader.getPages().elementAt(newPage))
							.getLines();
					pageCursor = ((PageEntry) loader.getPages().elementAt(newPage))
							.getCursor();
					pageTotal = ((PageEntry) loader.getPages().elementAt(newPage))
							.getTotal();
					return lines2;
				} else {
					
					boolean onPlaceholder = false;
					if (loader.getPages().elementAt(newPage) instanceof String) {
						onPlaceholder = true;
					} 

					if (onPlaceholder || loader.isEdge()) {
						// Only a backward step onto a placeholder at the edge falls back to the
						// middle entry. Any other placeholder or edge case keeps the current lines
						// and reports the start.
						if (loader.getPages().elementAt(newPage) instanceof String
								&& loader.isEdge()
								&& step < 0) {
							newPage = 1;
							selectedPage = ((PageEntry) loader.getPages().elementAt(
									newPage)).getCursor();
							lines2 = ((PageEntry) loader.getPages().elementAt(
									newPage)).getLines();
							pageCursor = ((PageEntry) loader.getPages().elementAt(
									newPage)).getCursor();
							pageTotal = ((PageEntry) loader.getPages().elementAt(
									newPage)).getTotal();
							scrollPosition = 1;
						} else {
							scrollPosition = 0;
						}
					} else {
						selectedPage = ((PageEntry) loader.getPages().elementAt(
								newPage)).getCursor();
						lines2 = ((PageEntry) loader.getPages().elementAt(newPage))
								.getLines();
						pageCursor = ((PageEntry) loader.getPages().elementAt(
								newPage)).getCursor();
						pageTotal = ((PageEntry) loader.getPages().elementAt(
								newPage)).getTotal();
					}

					// A backward step onto a first page whose cursor is 0, or onto the middle
					// entry behind a leading placeholder when not at the edge, means the view is
					// at the start of the document.
					if (loader.getPages().elementAt(0) instanceof PageEntry) {
						if (!loader.forward && ((PageEntry)loader.getPages().elementAt(0)).getCursor() == 0
								&& newPage == 0) {// 后退到达全文开头
							scrollPosition = 0;
						}
					} else if (loader.getPages().elementAt(0) instanceof String) {
						if (newPage == 1 && !loader.isEdge()) {// 到达全文开头
							scrollPosition = 0;
						}
					}
				}
			}
		}
		// The two-page branch returns before this point. The other paths set running to true
		// exactly when the view is at the start.
		if (scrollPosition == 0) {
			running = true;
		} else {
			running = false;
		}
		return lines2;
	}

	/**
	 * Back builds the return screen before releasing resources. Delete records this canvas as the
	 * previous screen and asks for confirmation through a ChoiceScreen, which leads to an
	 * AttachmentDeleteScreen for the parent message, folder position and attachment index.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			Displayable parent = createReturnScreen();
			PEMidlet.instance.setScreen(parent);
			this.releaseResources();
		} else if (c == MailResources.deleteCommand) {
			PEMidlet.instance.setPreviousScreen(this);
			AttachmentDeleteScreen aDelScreen = new AttachmentDeleteScreen(
					this.parentMessage) ;
			aDelScreen.setItems(this.items, this.itemIndex);
			aDelScreen.setAttachmentIndex(this.attachmentIndex);
			ChoiceScreen cs = new ChoiceScreen(MailResources.deleteAttachConfirm,
					aDelScreen, this);
			PEMidlet.instance.setScreen(cs);
		}
		
	}

	/**
	 * Requires lines2 to be non-null. Upper bounds are applied before lower ones, so when the text
	 * is narrower than the 194-pixel track, the negative upper bound is replaced by 0. For
	 * maxTextWidth 448 the largest offset is 448 - 194 = 254.
	 */
	private void clampScroll() {
		if (topIndex > (lines2.length - rowsPerPage) + 1) {
			topIndex = (lines2.length - rowsPerPage) + 1;
		}

		if (horizontalScroll + listRightEdge - 2 * margin > maxTextWidth) {
			horizontalScroll = maxTextWidth - (listRightEdge - 2 * margin);
		}
		if (horizontalScroll < 0) {// 横向拖动滚动条的值
			horizontalScroll = 0;
		}

		if (topIndex < 0) {
			topIndex = 0;
		}
	}

	public final int getRowsPerPage() {
		return this.rowsPerPage;
	}
	
	/**
	 * scrollLimit keeps the value computed from the old count.
	 */
	public final void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}
	
	/**
	 * After a press on the thumb region, and only while the canvas is not active, releasing below
	 * the thumb pages down and releasing above it pages up, each resetting topIndex. Releasing on
	 * the thumb itself does nothing.
	 */
	public final void pointerReleased(int x, int y) {
		// when the scrollbar thumb is pressed...
		if (pressedRegion == thumbRegion) {
			pressedRegion = -1;
			if (!super.active) {
				int dir;
				if (y > thumbCenterY + thumbHeight / 2) {
					dir = MailResources.keyDown;
					topIndex = 0;
				} else {
					if (y < thumbCenterY - thumbHeight / 2) {
						dir = MailResources.keyUp;
						topIndex = 0;
					} else {
						// thumb is pressed...
						return;
					}
				}
				handleNavigateKey(dir);

			}
		}
		// A release ends every press, so a later drag moves nothing.
		pressedRegion = -1;
	}

	/**
	 * Hit tests run in order. Footer arrow boxes scroll sideways, and the scrollbar's top and
	 * bottom boxes page. A press in the track either grabs the thumb or pages toward the press,
	 * and a press in the footer either grabs its thumb or jumps by scrollRange. Each of these
	 * returns, so only presses elsewhere reach the end.
	 */
	public final void pointerPressed(int x, int y) {
		if ((x > 0) && (y > MailResources.screenHeight - footerHeight) && (x < margin - 1) && (y < MailResources.screenHeight - 1)) {
			keyPressed(MailResources.keyLeft);
			return;
		}
		else if ((x > MailResources.screenWidth - scrollbarWidth - margin) && (y > MailResources.screenHeight - footerHeight) 
				&& (x < MailResources.screenWidth - scrollbarWidth - 1) && (y < MailResources.screenHeight - 1)) {
			keyPressed(MailResources.keyRight);
			return;
		}
		else if (((x > MailResources.screenWidth - scrollbarWidth) && (y > listTop) && (x < MailResources.screenWidth - 1) && (y < listTop + margin - 1))) { /* Arrow buttons */
			keyPressed(MailResources.keyUp);
			return;
		} else if (((x > MailResources.screenWidth - scrollbarWidth) && (y > listBottom - margin) && (x < MailResources.screenWidth - 1) && (y < listBottom - 1))) { /* Arrow buttons */
			keyPressed(MailResources.keyDown);
			return;
		} else if ((((x > MailResources.screenWidth - scrollbarWidth) && (y > listTop + margin))
				&& (x < listRight) && (y < listBottom - margin))) { // scrollbar
			if ((y >= thumbCenterY - thumbHeight / 2)
					&& (y <= thumbCenterY + thumbHeight / 2)) { // thumb zone
				// Grabbing is only recorded here; paging on the thumb region happens in
				// pointerReleased.
				pressedRegion = thumbRegion;
				return;
			} else if (!super.active) {
				int dir;
				if (y > thumbCenterY + thumbHeight / 2) {
					dir = MailResources.keyDown;
					topIndex = 0;
				} else {
					if (y < thumbCenterY - thumbHeight / 2) {
						dir = MailResources.keyUp;
						topIndex = 0;
					} else {
						// thumb is pressed...
						return;
					}
				}
				handleNavigateKey(dir);
			}
			return;
		} else if (((x > 0 + margin) && (y > footerTop)
				&& (x < listRightEdge - margin) && (y < screenBottom))) { // footer
			if ((x >= thumbX - thumbWidth / 2)
					&& (x <= thumbX + thumbWidth / 2)) {

				pressedRegion = footerThumbRegion;
				return;
			} else {
				if (x > thumbX) {
					// Jumps one visible width toward the press; clampScroll then keeps the offset
					// between 0 and maxTextWidth minus the track.
					horizontalScroll += scrollRange;
				} else {
					horizontalScroll -= scrollRange;
				}
				this.clampScroll();

				// Places the vertical thumb by topIndex's share of lines2, then both thumbs are
				// clamped between their arrow boxes.
				thumbCenterY = listTop + margin + thumbHeight / 2
						+ (listBottom - listTop - 2 * margin) * topIndex
						/ lines2.length;
				thumbX = 0
						+ margin
						+ (listRightEdge - 2 * margin - thumbWidth)
								* horizontalScroll
								/ (maxTextWidth - scrollRange) + thumbWidth / 2;

				if (thumbCenterY - thumbHeight / 2 - margin < listTop) {
					thumbCenterY = thumbHeight / 2 + margin + listTop;
				}
				if (thumbCenterY + thumbHeight / 2 + margin > listBottom) {
					thumbCenterY = listBottom - thumbHeight / 2 - margin;
				}
				if (thumbX - thumbWidth / 2 - margin < 0) {
					thumbX = thumbWidth / 2 + margin;
				}
				if (thumbX + thumbWidth / 2 + margin > listRightEdge) {
					thumbX = listRightEdge - thumbWidth / 2 - margin;
				}
			}
			repaint();
			return;
		} else if (((0 > MailResources.screenHeight - listTop - footerHeight) || (0 > MailResources.screenWidth
				- scrollbarWidth))
				&& (x < 0 && y < 0 && x > 0 && x < listRightEdge && y > listTop && y < listBottom)) {
			pressedRegion = textRegion;
		}

		// pointerDragged acts only on footerThumbRegion, so this region has no drag effect.
		if (lines2.length > rowsPerPage || maxTextWidth > scrollRange) {
			pressedRegion = scrollRegion;
		}

	}

	/**
	 * Only a drag that began on the footer thumb has an effect. The x position is clamped into the
	 * footer track, thumbX follows it, and horizontalScroll is mapped back from thumbX, the
	 * inverse of the formula in keyPressed.
	 */
	public final void pointerDragged(int x, int y) {
		// make sure a button has been pressed
		if (pressedRegion != -1) {
			int fx = x;
			int fy = y;

			if (pressedRegion != thumbRegion && pressedRegion == footerThumbRegion) { // footer
				if (x < 0 + margin) {
					fx = 0 + margin + 2;
				}

				if (fx > listRightEdge - margin) {
					fx = listRightEdge - margin - 2;
				}

				// footerTop lies above screenBottom, so this test holds for every y and fy always
				// lands on the footer row.
				if (y > footerTop || y < screenBottom) {
					fy = footerTop + 2;
				}

				if ((fx > MailResources.screenWidth - scrollbarWidth)
						&& (fy > listTop)
						&& (fx < MailResources.screenWidth - 1)
						&& (fy < listTop + margin - 1)) { /* Arrow buttons */
					keyPressed(MailResources.keyUp);
				} else if ((fx > MailResources.screenWidth - scrollbarWidth)
						&& (fy > listBottom - margin)
						&& (fx < MailResources.screenWidth - 1)
						&& (fy < listBottom - 1)) { /* Arrow buttons */
					keyPressed(MailResources.keyDown);
				} else if ((fx > 0)
						&& (fy > MailResources.screenHeight
								- footerHeight)
						&& (fx < margin - 1)
						&& (fy < MailResources.screenHeight - 1)) {
					keyPressed(MailResources.keyLeft);
				} else if ((fx > MailResources.screenWidth - scrollbarWidth - margin)
						&& (fy > MailResources.screenHeight
								- footerHeight)
						&& (fx < MailResources.screenWidth - scrollbarWidth - 1)
						&& (fy < MailResources.screenHeight - 1)) {
					keyPressed(MailResources.keyRight);
				} else if ((lines2.length != 0 || maxTextWidth > scrollRange)
						&& (fx >= listRight - scrollbarWidth || fy >= screenBottom - footerHeight)
						&& (fx <= listRight && fy <= screenBottom && fy >= listTop && fx >= 0
								&& (fy <= listBottom || fx <= listRightEdge))) {
					if (fx < listRightEdge) {// footer逻辑处理
						thumbX = fx;
						// progress thumb
						if (thumbX < 0 + thumbWidth / 2 + margin) {
							thumbX = 0 + thumbWidth / 2 + margin;
							horizontalScroll = 0;
							repaint();
						} else if (thumbX > listRightEdge - thumbWidth / 2 - margin) {
							thumbX = listRightEdge - thumbWidth / 2 - margin;
							// At the right end the offset equals clampScroll's upper bound,
							// maxTextWidth minus the track.
							horizontalScroll = maxTextWidth
									- (listRightEdge - 2 * margin);
							repaint();
						} else {
							// Example: thumbX 106, thumbWidth 97 and margin 15 give (106 - 15 -
							// 48) * 224 / 97 = 99, close to the 100 that produced thumbX 106 in
							// keyPressed.
							horizontalScroll = (thumbX - (0 + margin) - thumbWidth / 2)
									* (maxTextWidth - scrollRange)
									/ (listRightEdge - 2 * margin - thumbWidth);
							repaint();
						}
					}
				}
			}
		}
	}
	
	/*
	 * 释放线程及底层资源*/
	private void releaseResources() {
		/*
		 * 将类级变量引用清空*/
		
		scrollPosition = 0;

		// scrollPosition is static and would otherwise carry into the next reader. The font index
		// and ReaderCanvas.minTextSize are set back to 1 and 128.
		this.fontIndex = 1;
		
		ReaderCanvas.minTextSize = 128;
		
		// Closing and clearing loader also ends run's loop, which tests this field. Only the
		// thread references are dropped afterwards; no thread is interrupted.
		if (this.loader != null) {
			this.loader.close();
			this.loader = null;
		}

		/*
		 * 将线程变量引用清空*/
		this.loaderThread = null;
		this.uiThread = null;
	}

	public final boolean isRunning() {
		return running;
	}

	public final void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * Fixed in the constructor; setRowsPerPage does not change it.
	 */
	public final int getScrollLimit() {
		return this.scrollLimit;
	}

	public final byte getLoadState() {
		return this.loadState;
	}

	/**
	 * A non-zero value makes the next paint show the matching error alert and release this canvas.
	 */
	public final void setLoadState(byte loadState) {
		this.loadState = loadState;
	}
	
	public final boolean isEditable() {
		return false;
	}

	public final int getSelectedPage() {
		return this.selectedPage;
	}

	public final void setSelectedPage(int selectedPage) {
		this.selectedPage = selectedPage;
	}
	
	/**
	 * A non-null message makes back return to a new AttachmentListScreen, and lets delete target
	 * attachmentIndex in that message.
	 */
	public final void setParentMessage(MailMessage parentMessage, int attachmentIndex) {
		this.parentMessage = parentMessage;
		this.attachmentIndex = attachmentIndex;
	}
	
	/**
	 * Passed on to the attachment list and delete screens, so they know the message's folder and
	 * position.
	 */
	public final void setItems(MailFolder[] items, int itemIndex) {
		this.items = items;
		this.itemIndex = itemIndex;
	}
	
	private Displayable createReturnScreen() {
		Displayable returnScreen;
		if (this.parentMessage == null) { // 无父邮件时返回之前的显示屏
			returnScreen = this.returnScreen;
		} else { // 当前附件来源于邮件
			// Clears firstRun before building the attachment list again for the parent message.
			MailResources.firstRun = false;
			AttachmentListScreen aScreen = new AttachmentListScreen(this.parentMessage);
			aScreen.setItems(this.items, this.itemIndex);
			returnScreen = aScreen;
		}
		return returnScreen;
	}
}
