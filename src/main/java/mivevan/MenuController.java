/*
 * Turns normalized key codes into main-menu actions. The select and left soft keys act on the
 * menu's selected index: they set a new game state and load the message box or room grid, or they
 * toggle sound. The right soft key opens the exit dialog.
 */
package mivevan;

final class MenuController
{
	GameCanvas game;

	/**
	 * Not set by the constructor, so it must be assigned before handleKey is called.
	 */
	LevelMenu menu;

	int itemCount;

    String[] labels;

	boolean active = false;

	public MenuController(GameCanvas game)
	{
		this.game = game;
	}

	public final void handleKey(int keyCode)
	{
		// The menu gets the key first, so getSelected below is read after the menu has handled it.
		menu.handleKey(keyCode);

		// Handle Key
		switch (keyCode) {

		case -5: // select
		case -6: // left soft key

			switch (menu.getSelected()) 
			{
			case 0:
				game.state = 13;
				game.roomGrid.init();
				break;

			case 4://exit
				game.state = 4;
				game.messageBox.loadBoard();
				game.messageBox.currentText = "Exit App";
				game.messageBox.setText(Messages.messages[1]);
				break;

			case 1://help
				game.state = 5;
				game.messageBox.loadBoard();
				game.messageBox.currentText = "HELP";
				if (!game.pointerEnabled)
					game.messageBox.setText(Messages.messages[3]);
				else
					game.messageBox.setText(Messages.messages[4]);
				break;

			case 2://about
				game.state = 6;
				game.messageBox.loadBoard();
				game.messageBox.currentText = "About Us";
				game.messageBox.setText(Messages.messages[2]);
				break;

			case 3://sound
					if (!game.midlet.soundOn) {
						// The label names the action the next press will take, so turning sound on
						// sets it to "Sound Off".
						labels[3]="Sound Off";
						game.midlet.soundOn = true;
						game.midlet.sound_play(2);
					} else {
						labels[3]="Sound On";
						game.midlet.sound_stop();
						game.midlet.soundOn = false;
					}

                break; 

			}
			break;

		case -7: // right soft key
			game.state = 4;
			game.messageBox.loadBoard();
			game.messageBox.currentText = "Exit App";
			game.messageBox.setText(Messages.messages[1]);
			break;
		}
	}
}
