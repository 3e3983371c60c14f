/*
 * Reacts to match events for a level screen. When index 0 of type 0 arrives in screen state 7, it
 * loads the result-screen images, records a best time, unlocks the next level and moves to state
 * 10. Any other index of type 0 in state 7 marks a crash and moves to state 9.
 */
package mivevan;

import javax.microedition.lcdui.Image;

import unnamed.Listener;
import unnamed.MatchTest;

public final class MenuListener implements Listener
{
	private LevelScreen screen;

	public MenuListener(LevelScreen levelScreen)
	{
		this.screen = levelScreen;
	}

	public final void onMatch(MatchTest event)
	{
		switch (event.getType())
		{
		case 0:
		{
			switch (event.getIndex())
			{
			case 0:
			{
				// level finished: load the result screen, store the best
				// time and unlock the next level
				if (screen.state == 7)
				{
					try
					{
						if (screen.menuClickImage == null)
							screen.menuClickImage = Image.createImage("/btn_menu_click.png");
					} catch (Exception e)
					{
					}

					try
					{
						// The button width is read only when the image is first loaded; a failed
						// load sets it to 40.
						if (screen.menuNormalImage == null)
						{
							screen.menuNormalImage = Image.createImage("/btn_menu_nor.png");
							screen.menuButtonWidth = screen.menuNormalImage.getWidth();
						}
					} catch (Exception e)
					{
						screen.menuButtonWidth = 40;
					}

					try
					{
						if (screen.resetClickImage == null)
							screen.resetClickImage = Image.createImage("/btn_reset_click.png");
					} catch (Exception e)
					{
					}

					try
					{
						if (screen.resetNormalImage == null)
							screen.resetNormalImage = Image.createImage("/btn_reset_nor.png");
					} catch (Exception e)
					{
					}

					try
					{
						if (screen.selectionImage == null)
							screen.selectionImage = Image.createImage("/selection.png");
					} catch (Exception e)
					{
					}

					try
					{
						if (screen.pixelImage == null)
							screen.pixelImage = Image.createImage("/pixel.png");
					} catch (Exception e)
					{
					}

					try
					{
						if (screen.gameOverImage == null)
							screen.gameOverImage = Image.createImage("/gameover.png");
					} catch (Exception e)
					{
					}

					try
					{
						if (screen.nextClickImage == null)
							screen.nextClickImage = Image.createImage("/btn_next_click.png");
					} catch (Exception e)
					{
					}

					try
					{
						if (screen.nextNormalImage == null)
							screen.nextNormalImage = Image.createImage("/btn_next_nor.png");
					} catch (Exception e)
					{
					}

					try
					{
						if (screen.levelWinImage == null)
							screen.levelWinImage = Image.createImage("/lvl_win.png");
					} catch (Exception e)
					{
					}

					screen.pauseCount = 0;

					// A stored time of 0 counts as no record; level 25 uses column 4. The time is
					// stored under canvas.world before the world is changed below.
					int column = (screen.levelIndex - 1) % 10;
					if (screen.canvas.saveData.times[screen.canvas.world][column] == 0
							|| screen.timeSeconds < screen.canvas.saveData.times[screen.canvas.world][column])
					{
						screen.canvas.saveData.times[screen.canvas.world][column] = screen.timeSeconds;
						screen.canvas.saveData.writeStore(true);
					}

					// The next level is unlocked by its place in a world: level 25 gives world 2
					// and level 4, so unlocked[2][5] is set; level 30 gives world 3 and level -1,
					// so unlocked[3][0], the first level of the next world.
					int world = screen.levelIndex / 10;
					int level = screen.levelIndex % 10 - 1;
					if (screen.levelIndex < 40)
					{
						screen.canvas.world = world;
						screen.canvas.saveData.unlocked[world][level + 1] = 1;
						screen.canvas.saveData.writeStore(true);
					}

					// Levels 40 and above unlock nothing and get menuIndex 1 instead of 2.
					if (screen.levelIndex < 40)
						screen.menuIndex = 2;
					else
						screen.menuIndex = 1;

					screen.state = 10;
				}
				break;
			}
			default:
			{
				if (screen.state == 7)
				{
					screen.crashed = true;
					screen.menuIndex = 1;
					screen.state = 9;

				}

				break;
			}

			}
			break;
		}
		}
	}

}
