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
					LevelScreen s = screen;

					try
					{
						if (s.menuClickImage == null)
							s.menuClickImage = Image.createImage("/btn_menu_click.png");
					} catch (Exception e)
					{
					}

					try
					{
						if (s.menuNormalImage == null)
						{
							s.menuNormalImage = Image.createImage("/btn_menu_nor.png");
							s.jumpLimit = s.menuNormalImage.getWidth();
						}
					} catch (Exception e)
					{
						s.jumpLimit = 40;
					}

					try
					{
						if (s.resetClickImage == null)
							s.resetClickImage = Image.createImage("/btn_reset_click.png");
					} catch (Exception e)
					{
					}

					try
					{
						if (s.resetNormalImage == null)
							s.resetNormalImage = Image.createImage("/btn_reset_nor.png");
					} catch (Exception e)
					{
					}

					try
					{
						if (s.selectionImage == null)
							s.selectionImage = Image.createImage("/selection.png");
					} catch (Exception e)
					{
					}

					try
					{
						if (s.pixelImage == null)
							s.pixelImage = Image.createImage("/pixel.png");
					} catch (Exception e)
					{
					}

					try
					{
						if (s.gameOverImage == null)
							s.gameOverImage = Image.createImage("/gameover.png");
					} catch (Exception e)
					{
					}

					try
					{
						if (s.nextClickImage == null)
							s.nextClickImage = Image.createImage("/btn_next_click.png");
					} catch (Exception e)
					{
					}

					try
					{
						if (s.nextNormalImage == null)
							s.nextNormalImage = Image.createImage("/btn_next_nor.png");
					} catch (Exception e)
					{
					}

					try
					{
						if (s.levelWinImage == null)
							s.levelWinImage = Image.createImage("/lvl_win.png");
					} catch (Exception e)
					{
					}

					s.pauseCount = 0;

					int levelIndex = (s.levelIndex - 1) % 10;
					if (s.canvas.saveData.times[s.canvas.world][levelIndex] == 0
							|| s.timeSeconds < s.canvas.saveData.times[s.canvas.world][levelIndex])
					{
						s.canvas.saveData.times[s.canvas.world][levelIndex] = s.timeSeconds;
						s.canvas.saveData.writeStore(true);
					}

					int world = s.levelIndex / 10;
					int level = s.levelIndex % 10 - 1;
					if (s.levelIndex < 40)
					{
						s.canvas.world = world;
						s.canvas.saveData.scores[world][level + 1] = 1;
						s.canvas.saveData.writeStore(true);
					}

					if (s.levelIndex < 40)
						s.menuIndex = 2;
					else
						s.menuIndex = 1;

					screen.state = 10;
				}
				break;
			}
			default:
			{
				if (screen.state == 7)
				{
					screen.paused = true;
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
