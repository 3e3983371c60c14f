/*
 * Lays out and draws a paged grid of numbered level tiles for the current world, and moves a
 * selection through it by key codes or pointer releases. init loads images, resets state and fits
 * as many rows and columns as the screen allows. updatePage then derives the page size, the page
 * holding selected and its range pageFirst..pageEnd, and advances any page-scroll animation. paint
 * draws one index range shifted by page and scrollX, and handleKey moves the selection or leaves
 * the screen. handlePointer maps a release to a cell or picks a scroll direction that later
 * updatePage calls play out, with all methods sharing these fields and the state in game.
 */
package mivevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelGrid
{
	GameCanvas game;

	private Image levelImage;

	private Image lockImage;

	private Image selectionImage;

	private Image pixelImage;

	int startX;
	int startY;
	private int drawX;
	private int drawY;
	int dotGap;
	int dotSize;
	int bottomMargin;

	int rowCount;
	int colCount;

	int pressX;
	int pressY;
	int scrollX;
	int scrollY;
	/**
	 * -1 when idle; 0 and 2 animate to the next or previous page, and 3 and 1 slide scrollX back
	 * to 0 from a positive or negative offset, as updatePage plays them out.
	 */
	int scrollDir;

	int pageCount;
	int currentPage;
	private int rowsInPage;
	int pageCols;

	private int levelCount;

	int pageSize;

	/**
	 * Index of the selected level within the world, counted over all pages rather than within the
	 * current page.
	 */
	int selected;
	/**
	 * pageFirst is the inclusive and pageEnd the exclusive bound of the levels on currentPage,
	 * both set by updatePage.
	 */
	int pageFirst;
	int pageEnd;

	int cellWidth;
	int cellHeight;

	int cellGapX;
	int cellGapY;

	int stateCode;

	/**
	 * Gates the selection image when pointer input is on; handlePointer clears it on each release.
	 */
	boolean highlight = false;

	private boolean touched;

	LevelGrid(GameCanvas game)
	{
		this.game = game;
	}

	public final void init()
	{
		final int ROW_GAP = 3;

		try
		{
			// Each image loads only while its field is null, so a repeated init reuses images kept
			// since the last releaseImages; a failed load is swallowed and leaves the field null,
			// which paint checks before drawing.
			if (levelImage == null)
				levelImage = Image.createImage("/lvl.png");
		} catch (Exception e)
		{
		}

		try
		{
			if (lockImage == null)
				lockImage = Image.createImage("/lvl_lock.png");
		} catch (Exception e)
		{
		}

		try
		{
			if (selectionImage == null)
				selectionImage = Image.createImage("/lvl_selection.png");
		} catch (Exception e)
		{
		}

		try
		{
			if (pixelImage == null)
				pixelImage = Image.createImage("/pixel.png");
		} catch (Exception e)
		{
		}

		drawY = drawX = 0;

		pressX = pressY = scrollX = scrollY = 0;
		scrollDir = -1;

		currentPage = 1;
		selected = 0;

		selected = 0;

		touched = false;

		levelCount = 10;

		// initialize size
		if (levelImage != null)
		{
			cellWidth = levelImage.getWidth();
			cellHeight = levelImage.getHeight();
		}

		startY = 40 + game.heightExcess / 2;
		dotGap = 4;
		dotSize = 8;

		startX = 27;

		cellGapX = cellWidth / 2;

		// With ROW_GAP 3 the first vertical gap is a fifth of the cell height, for example 10 for
		// a 50-pixel cell.
		cellGapY = cellHeight / (ROW_GAP + 2);

		bottomMargin = 20;

		// calculate row count
		int i = 1, top = cellHeight + cellGapY;
		boolean carry = true;

		while (carry)
		{
			if (top + cellHeight + cellGapY <= game.height
					- (startY + bottomMargin))
			{
				top += cellHeight + cellGapY;
				i++;

			} else
				carry = false;
		}

		// Spreads the leftover height over the rows: (260 - 240) / 4 = 5, so cellGapY becomes 15.
		cellGapY += (game.height - (startY + bottomMargin) - top) / (i);

		System.out.println(" row " + top + "  "
				+ (game.height - (startY + bottomMargin)));

		rowCount = i;

		// calculate column count
		colCount = computeColumns();

		stateCode = 11;
	}

	/**
	 * Counts the columns that fit between margins of startX on both sides and widens cellGapX with
	 * the spare width. Example: width 240 leaves 186; cellWidth 40 and cellGapX 20 give left 40,
	 * 100, 160, so 3 columns, and cellGapX grows by (186 - 160) / 3 = 8 to 28.
	 */
	private int computeColumns()
	{
		int j = 1, left = cellWidth;

		boolean carry = true;

		while (carry)
		{
			if (left + cellWidth + cellGapX <= game.width - 2 * startX)
			{
				left += cellWidth + cellGapX;
				j++;

			} else
				carry = false;

		}

		cellGapX += (game.width - 2 * startX - left) / j;

		return j;
	}

	/**
	 * Drops the four images so their memory can be reclaimed; the next init reloads them.
	 */
	private void releaseImages()
	{
		levelImage = null;
		lockImage = null;
		selectionImage = null;
		pixelImage = null;

		System.gc();
	}

	/* startIndex is inclusive, lastIndex is exclusive */
	final void paint(Graphics g, int startIndex, int lastIndex, int page)
	{
		// row and col count from 0 at startIndex, so the range fills the grid from its top-left
		// cell.
		int row = 0, col = 0;

		if (lastIndex > levelCount)
			lastIndex = levelCount;

		int i = startIndex;

		while (i < lastIndex)
		{
			// page * game.width places each page one screen further right, and subtracting scrollX
			// slides every tile left while scrollX is positive.
			drawX = startX + col * cellGapX + cellWidth * col - scrollX + page
					* game.width;

			drawY = startY + row * cellGapY + cellHeight * row;

			g.setColor(200, 100, 100);
			if (levelImage != null)
				g.drawImage(levelImage, drawX + cellWidth / 2, drawY,
						Graphics.TOP | Graphics.HCENTER);

			String text = (i + 1) + "";
			// Unlocked levels show their 1-based number; locked ones show the lock image instead.
			if (game.saveData.unlocked[game.world][i] != 0)
			{
				BitmapFont.drawString(g, text, drawX + cellWidth / 2, drawY
						+ cellHeight / 2, 3, BitmapFont.height, 5);
			} else
			{
				if (lockImage != null)
					g.drawImage(lockImage, drawX + cellWidth / 2, drawY,
							Graphics.TOP | Graphics.HCENTER);
			}

			if (i == selected)
			{
				if (selectionImage != null)
				{
					if (!game.pointerEnabled)
					{
						g.drawImage(selectionImage, drawX + cellWidth / 2,
								drawY, Graphics.TOP | Graphics.HCENTER);
					} else
					{
						if (highlight)
							g
									.drawImage(selectionImage, drawX
											+ cellWidth / 2, drawY,
											Graphics.TOP | Graphics.HCENTER);
					}
				}
			}

			col++;
			if (col >= pageCols)
			{
				col = 0;
				row++;
			}

			i++;
		}
	}

	/**
	 * Recomputes the paging from colCount, rowCount, levelCount and selected, then advances one
	 * step of any scroll animation; handleKey calls it after every change to selected.
	 */
	final void updatePage()
	{
		stateCode = 11;

		pageCols = colCount;
		rowsInPage = rowCount;
		pageSize = pageCols * rowsInPage;

		// calculate pageCount
		if (levelCount % pageSize == 0)
			pageCount = (levelCount / pageSize);
		else
			pageCount = (levelCount / pageSize) + 1;

		if (pageSize > levelCount)
			pageSize = levelCount;

		// Derives the page from selected: selected 7 with pageSize 6 gives page 7 / 6 + 1 = 2. A
		// negative selected is raised to 0.
		if (selected < pageSize)
		{
			if (selected < 0)
				selected = 0;

			currentPage = 1;
		} else if (selected == pageSize)
			currentPage = 2;
		else if (selected > pageSize)
		{
			currentPage = (selected / pageSize) + 1;
		}

		// calculate pageFirst, pageEnd

		if (currentPage == pageCount)
		{
			pageFirst = pageSize * (pageCount - 1);
			pageEnd = pageFirst + pageSize;

			if (pageEnd > levelCount)
				pageEnd = levelCount;

			if (pageEnd - pageFirst < pageSize)
			{
				rowsInPage = (pageEnd - pageFirst) / pageCols;
				if ((pageEnd - pageFirst) % pageCols != 0)
					rowsInPage = (pageEnd - pageFirst) / pageCols + 1;
			}
		} else
		{
			pageFirst = (currentPage - 1) * pageSize;
			pageEnd = pageFirst + pageSize;
		}

		// if scrolling then animate the change of page
		if (scrollDir == 0)
		{
			// Each call moves scrollX by half a cell; once it passes the screen width, the
			// animation ends and the page advances.
			scrollX = scrollX + cellWidth / 2;

			if (game.width - scrollX < 0)
			{

				scrollX = 0;
				scrollY = 0;
				scrollDir = -1;

				if (currentPage < pageCount) // goto next page
				{
					currentPage++;

					// selected keeps its offset within the page. The recursive call runs with
					// scrollDir already -1, so it only recomputes pageFirst and pageEnd, after
					// which selected is clamped if the new page is shorter.
					selected = selected + pageSize;

					updatePage();

					if (selected >= pageEnd)
						selected = pageEnd - 1;
				}
			}
		} else if (scrollDir == 2)
		{
			scrollX = scrollX - cellWidth / 2;

			if (game.width + scrollX < 0)
			{
				scrollX = 0;
				scrollY = 0;
				scrollDir = -1;

				if (currentPage > 1)
				{
					currentPage--;
					selected = selected - pageSize;
					updatePage();
				}
			}
		} else if (scrollDir == 3)
		{
			// Slides a positive scrollX back by a third of a cell per call and snaps to 0 once it
			// turns negative; the scrollDir 1 branch does the same from a negative offset.
			scrollX = scrollX - cellWidth / 3;

			if (scrollX < 0)
			{
				scrollX = 0;
				scrollY = 0;
				scrollDir = -1;
			}
		} else if (scrollDir == 1)
		{
			scrollX = scrollX + cellWidth / 3;
			if (scrollX > 0)
			{
				scrollX = 0;
				scrollY = 0;
				scrollDir = -1;
			}
		}
		stateCode = 12;
	}

	/* receives keyboard input from user */
	final void handleKey(int keyCode)
	{
		switch (keyCode)
		{
		case -7:
			// roomGrid.init resets its selected to 0, so the current world is chosen after that
			// call.
			game.state = 13;

			game.roomGrid.init();

			game.roomGrid.selected = game.world;

			releaseImages();

			break;

		case -1:

			// wrap around..
			if (selected - pageCols >= pageFirst)
			{
				selected = selected - pageCols;
			} else
			{
				selected = selected + pageCols * (rowsInPage - 1);
				if (selected >= pageEnd)
					selected = pageEnd - pageCols;
			}

			updatePage();

			break;

		case -2:
			// Moves down one row; from the last row it goes back rowCount - 1 rows and is raised
			// to pageFirst. Example: pageFirst 0, pageEnd 10, 3 columns, rowCount 4: selected 9
			// becomes 9 - 9 = 0.
			if (selected + pageCols <= pageEnd - 1)
			{
				selected = selected + pageCols;
			} else
			{
				selected = selected - pageCols * (rowCount - 1);
				if (selected <= pageFirst)
					selected = pageFirst;
			}

			updatePage();

			break;

		case -3:

			// Left from level 0 wraps to the last level, and from a page's first cell it goes to
			// the previous page's last cell; updatePage then derives the page from selected again.
			if (selected == 0)
			{
				currentPage = pageCount;
				selected = levelCount - 1;
			} else if (selected == pageFirst)
			{
				selected = pageFirst - 1;
				if (currentPage > 1)
					currentPage--;
			} else
				selected--;

			updatePage();
			break;

		case -4:
			// Right from the last level wraps to 0, and from a page's last cell it moves to the
			// next page's first cell.
			if (selected + 1 >= levelCount)
			{
				selected = 0;
				currentPage = 1;
			} else if (selected == pageEnd - 1)
			{
				if (currentPage < pageCount)
					currentPage++;

				selected = pageEnd;
			} else
				selected++;

			updatePage();
			break;

		case -5:
		case -6:

			// Only an unlocked level starts; both sets of grid images are released before the
			// level's own are loaded.
			if (game.saveData.unlocked[game.world][selected] != 0)
			{
				releaseImages();

				game.releaseImages();
				game.state = 7;

				LevelScreen screen = game.levelScreen;
				// Levels are numbered 10 per world from 1: world 2 with selected 4 gives level 25.
				int level = game.world * 10 + selected + 1;

				// load the images of the level screen before starting the level
				try
				{
					if (screen.roadStartImage == null)
						screen.roadStartImage = Image.createImage("/road_start.png");
				} catch (Exception e)
				{
				}

				try
				{
					if (screen.blastImage == null)
						screen.blastImage = Image.createImage("/blast1.png");
				} catch (Exception e)
				{
				}

				try
				{
					if (screen.topBarImage == null)
						screen.topBarImage = Image.createImage("/top_bar.png");
				} catch (Exception e)
				{
				}

				try
				{
					if (screen.canvas.pointerEnabled && screen.touchImage == null)
						screen.touchImage = Image.createImage("/touch.png");
				} catch (Exception e)
				{
				}

				screen.loadLevel(level);
			}
		}
	}

	/*
	 * handles a pointer release at x, y: activates the level under the
	 * pointer or starts the page scroll animation; returns the activated
	 * level index or -1
	 */
	public final int handlePointer(int x, int y)
	{
		int activatedCell = -1, col, row;

		highlight = false;

		// Releases are ignored while any scroll animation runs.
		if ((scrollDir == 0) || (scrollDir == 1) || (scrollDir == 2)
				|| (scrollDir == 3))
			return activatedCell;

		// select the cell pointed by the pointer

		// select cell and update page
		if ((y >= startY - cellWidth / 3)
				&& (y <= game.height - bottomMargin))
		{
			// A cell is picked only while the drag offset is under half a cell.
			if (Math.abs(scrollX) < cellWidth / 2)
			{
				// Integer division maps the point to a cell: with startY 40, cellHeight 50 and
				// cellGapY 15, y = 120 gives row 80 / 65 = 1, and points just above startY
				// truncate to row 0.
				row = (y - startY) / (cellHeight + cellGapY);
				col = (x - startX) / (cellWidth + cellGapX);

				activatedCell = pageFirst + row * pageCols + col;

				// Points right of the last column or past pageEnd on a short page pick nothing.
				if (col >= pageCols || activatedCell >= pageEnd)
					activatedCell = -1;

				if (activatedCell != -1)
				{
					selected = activatedCell;
					// Reuses the confirm branch of handleKey, which starts the level only if it is
					// unlocked.
					handleKey(-5);
				}
			}
		} else if (Math.abs(scrollX) >= cellWidth / 2
				|| Math.abs(scrollY) >= cellHeight / 2)
		{
			game.dragged = true;
		}

		// A drag of a full cell or more turns the page when one exists in that direction (0
		// forward, 2 back) and otherwise springs back (3, 1); shorter drags always spring back.
		if ((Math.abs(scrollX) >= cellWidth))
		{
			if (scrollX >= cellWidth)
			{
				if (currentPage < pageCount)
					scrollDir = 0;
				else
					scrollDir = 3;

			} else if (scrollX <= -cellWidth)
			{
				if (currentPage > 1)
					scrollDir = 2;
				else
					scrollDir = 1;
			}
		} else
		{
			if (scrollX > 0)
				scrollDir = 3;
			else if (scrollX < 0)
				scrollDir = 1;
		}
		return activatedCell;
	}
}
