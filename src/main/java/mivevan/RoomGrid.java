/*
 * Presents the four rooms as a paged grid of tiles and lets the user pick one, with each room
 * locked until its first level is unlocked in the save data. It follows the same flow as the level
 * grid: init loads images and fits rows and columns to the screen, and updatePage derives the page
 * and its pageFirst..pageEnd range and plays out scroll animations. paint draws a range of tiles,
 * and handleKey moves the selection, leaves the screen, or opens a room by setting game.world and
 * initializing game.levelGrid.
 */
package mivevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoomGrid
{
	GameCanvas game;

	private Image roomImage;

	private Image roomLockImage;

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
	int scrollDir;

	int pageCount;
	int currentPage;
	private int rowsInPage;
	int pageCols;

	private int roomCount;

	int pageSize;

	int selected;
	int pageFirst;
	int pageEnd;

	int cellWidth;
	int cellHeight;

	int cellGapX;
	int cellGapY;

	int stateCode;

	private boolean touched;

	private int lockOffsetY;

	RoomGrid(GameCanvas game)
	{
		this.game = game;
	}

	public final void init()
	{
		// Each image loads only while its field is null; a failure leaves it null, and paint skips
		// missing images.
		try
		{
			if (roomImage == null)
				roomImage = Image.createImage("/room_lvl.png");
		} catch (Exception e)
		{
		}

		try
		{
			if (roomLockImage == null)
				roomLockImage = Image.createImage("/room_lvl_lock.png");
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

		roomCount = 4;

		// initialize size
		if (roomImage != null)
		{
			// A cell is a quarter of the room image width, and paint passes i * cellWidth as the
			// offset for room i.
			cellWidth = roomImage.getWidth() / 4;
			cellHeight = roomImage.getHeight();
		}

		startY = 50 + game.heightExcess / 2;
		dotGap = 4;
		dotSize = 8;

		startX = 90;

		// Both gaps start equal to a full cell and are widened below by the spare space.
		cellGapX = cellWidth;

		cellGapY = cellHeight;

		// vertical offset of the lock image within a room tile
		lockOffsetY = 50;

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

		cellGapY += (game.height - (startY + bottomMargin) - top) / (i);

		System.out.println(" row " + top + "  "
				+ (game.height - (startY + bottomMargin)));

		rowCount = i;

		// calculate column count
		colCount = computeColumns();

		stateCode = 11;
	}

	/**
	 * Example: width 240 with startX 90 leaves 60; cellWidth 50 with gap 50 gives one column, and
	 * cellGapX grows by 10 to 60.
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

	/* startIndex is inclusive, lastIndex is exclusive */
	final void paint(Graphics g, int startIndex, int lastIndex, int page)
	{
		int row = 0, col = 0;

		if (lastIndex > roomCount)
			lastIndex = roomCount;

		int i = startIndex;

		while (i < lastIndex)
		{
			drawX = startX + col * cellGapX + cellWidth * col - scrollX + page
					* game.width;

			drawY = startY + row * cellGapY + cellHeight * row;

			g.setColor(200, 100, 100);
			if (roomImage != null)
				game.drawClipped(g, roomImage, cellWidth, cellHeight, drawX, drawY, i
						* cellWidth, 0);

			// A room shows the lock while the first level of that world is locked.
			if (game.saveData.unlocked[i][0] == 0)
			{
				if (roomLockImage != null)
					g.drawImage(roomLockImage, drawX + cellWidth / 2, drawY
							+ lockOffsetY, Graphics.TOP | Graphics.HCENTER);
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
	 * Uses the same paging rules as the level grid with roomCount 4: 2 columns and 1 row give
	 * pageSize 2 and pageCount 2, and selected 3 is on page 3 / 2 + 1 = 2, range 2 to 4.
	 */
	final void updatePage()
	{
		stateCode = 11;

		pageCols = colCount;
		rowsInPage = rowCount;
		pageSize = pageCols * rowsInPage;

		// calculate pageCount
		if (roomCount % pageSize == 0)
			pageCount = (roomCount / pageSize);
		else
			pageCount = (roomCount / pageSize) + 1;

		if (pageSize > roomCount)
			pageSize = roomCount;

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

			if (pageEnd > roomCount)
				pageEnd = roomCount;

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
			scrollX = scrollX + cellWidth / 2;

			if (game.width - scrollX < 0)
			{

				scrollX = 0;
				scrollY = 0;
				scrollDir = -1;

				if (currentPage < pageCount) // goto next page
				{
					currentPage++;

					// The recursion runs with scrollDir already -1, so it only recomputes the page
					// range before selected is clamped to it.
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
			game.state = 3;

			// Drops the images so the next init reloads them.
			roomImage = roomLockImage = selectionImage = pixelImage = null;
			System.gc();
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
			if (selected + pageCols <= pageEnd - 1)
			{
				selected = selected + pageCols;
			} else
			{
				// Wraps back up by rowCount - 1 rows and is raised to pageFirst.
				selected = selected - pageCols * (rowCount - 1);
				if (selected <= pageFirst)
					selected = pageFirst;
			}

			updatePage();

			break;

		case -3:

			// Left from room 0 wraps to the last room and right from the last room wraps to 0, as
			// for levels.
			if (selected == 0)
			{
				currentPage = pageCount;
				selected = roomCount - 1;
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
			if (selected + 1 >= roomCount)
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

			// A room opens only if its first level is unlocked; game.world is set before
			// levelGrid.init so the level grid reads that world's save data.
			if (game.saveData.unlocked[selected][0] != 0)
			{
				game.state = 8;
				game.world = selected;
				game.levelGrid.init();
			}
		}
	}

}
