package mivevan;

import javax.microedition.lcdui.Canvas;

/**
 * Maps device-specific key codes to the key codes used by the game.
 * The platform is detected once and the soft, clear and menu keys
 * are looked up for it.
 */
public final class DeviceKeys {
	/** The phone platform we are currently running on.
	 */
	private final String platform;

	/** Construct new DeviceKeys Object for the given canvas.
	 */
	private DeviceKeys(Canvas cv) {
		this.canvas = cv;
		platform=detectPlatform();

		leftSoftKeyCode = findLeftSoftKeyCode();
		rightSoftKeyCode = findRightSoftKeyCode();
		middleSoftKeyCode = findMiddleSoftKeyCode();
        clearKeyCode= findClearKeyCode();
        menuKeyCode= findMenuKeyCode();
	}

    /** Get platform name
    */
    private String detectPlatform() {
		// retrieve phone platform
		try {
			final String temp = System.getProperty("microedition.platform");
			if (temp.indexOf("Nokia") != -1) {
				return "nokia";
			}
			if (temp.indexOf("SonyEricsson") != -1) {
				return "SE";
			}
		}
		catch (Throwable t) {
		}

		try {
			Class.forName("com.samsung.util.Vibration");
			return "samsung";
		}
		catch (Throwable t) {

			try {
				//generic API test for Motorola
				Class.forName("com.motorola.multimedia.Vibrator");
				return "motorola";
			}
			catch (Throwable t1) {
			}

			try {
				//API Test for Motorola
				Class.forName("com.motorola.graphics.j3d.Effect3D");
				return "motorola";
			}
			catch (Throwable t2) {
			}

			try {
				//API Test for Motorola
				Class.forName("com.motorola.multimedia.Lighting");
				return "motorola";
			}
			catch (Throwable t3) {
			}

			try {
				//API test for Motorola
				Class.forName("com.motorola.multimedia.FunLight");
				return "motorola";
			}
			catch (Throwable t4) {
			}

			// Motorola soft key names; the next code is only tried when the previous one fails
			try {
				if (canvas.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
					return "motorola";
				}
			}
			catch (Throwable t6) {
				try {
					if (canvas.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
						return "motorola";
					}
				}
				catch (Throwable t7) {
					try {
						if (canvas.getKeyName(-20).toUpperCase().indexOf("SOFT") >= 0) {
							return "motorola";
						}
					}
					catch (Throwable t8) {
					}
				}
			}

			try {
				Class.forName("com.siemens.mp.io.File");
				return "siemens";
			}
			catch (Throwable t5) {
			}

			try {
				Class.forName("mmpp.media.MediaPlayer");
				return "LG";
			}
			catch (Throwable t6) {
			}

			try {
				Class.forName("mmpp.phone.Phone");
				return "LG";
			}
			catch (Throwable t7) {
			}

			try {
				Class.forName("mmpp.lang.MathFP");
				return "LG";
			}
			catch (Throwable t8) {
			}

			try {
				Class.forName("mmpp.media.BackLight");
				return "LG";
			}
			catch (Throwable t9) {
			}

			return "nokia"; //Assume Nokia
		}
	}

	/** Left Soft Key code on this device.
	 */
	private int leftSoftKeyCode;

	private int findLeftSoftKeyCode() {
		try {
			if (platform.equals("motorola")) {
				String left1="";
				try {
					left1=canvas.getKeyName(-21).toUpperCase();
				} catch (IllegalArgumentException ex) {
					// no name for this key code
				}
				String left2="";
				try {
					left2=canvas.getKeyName(21).toUpperCase();
				} catch (IllegalArgumentException ex) {
					// no name for this key code
				}
				String left3="";
				try {
					left3=canvas.getKeyName(-20).toUpperCase();
				} catch (IllegalArgumentException ex) {
					// no name for this key code
				}
				if ((left1.indexOf("SOFT")>=0) && (left1.indexOf("1")>=0)) return -21;
				if ((left2.indexOf("SOFT")>=0) && (left2.indexOf("1")>=0)) return 21;
				if ((left3.indexOf("SOFT")>=0) && (left3.indexOf("1")>=0)) return -20;
				if ((left1.indexOf("SOFT")>=0) && (left1.indexOf("LEFT")>=0)) return -21;
				if ((left2.indexOf("SOFT")>=0) && (left2.indexOf("LEFT")>=0)) return 21;
				if ((left3.indexOf("SOFT")>=0) && (left3.indexOf("LEFT")>=0)) return -20;
				return 0;
			} else if (platform.equals("nokia")) {
				// On Nokia default left softkey is -6
				return -6;
			} else if (platform.equals("samsung")) {
				return -6;
			} else if (platform.equals("siemens")) {
				String temp = canvas.getKeyName(-1).toUpperCase();
				if (temp.indexOf("SOFT") >= 0) {
					if (temp.indexOf("1") >= 0) {
						return -1;
					}
					if (temp.indexOf("LEFT") >= 0) {
						return -1;
					}
				}
			} else if (platform.equals("SE")) {
				return -6;
			} else if (platform.equals("NA")) {
				for (int gameCode = -125; gameCode <= 125; gameCode++) {
					if (gameCode == 0)
						gameCode++; //There should be no keyname for code 0
					String temp = canvas.getKeyName(gameCode).toUpperCase();
					if (temp.indexOf("SOFT") >= 0) {
						if (temp.indexOf("1") >= 0) {
							return (gameCode);
						}
						if (temp.indexOf("LEFT") >= 0) {
							return (gameCode);
						}
					}
				}
			}
		} catch (Throwable t) {
		}
		return 0;
    }


	/** Right Soft Key code on this device.
	 */
	
	private int rightSoftKeyCode;

	private int findRightSoftKeyCode() {
		try {
			if (platform.equals("motorola")) {
				String right1="";
				try {
					right1=canvas.getKeyName(21).toUpperCase();
				} catch (IllegalArgumentException ex) {
					// no name for this key code
				}
				String right2="";
				try {
					right2=canvas.getKeyName(-22).toUpperCase();
				} catch (IllegalArgumentException ex) {
					// no name for this key code
				}
				String right3="";
				try {
					right3=canvas.getKeyName(22).toUpperCase();
				} catch (IllegalArgumentException ex) {
					// no name for this key code
				}
				if ((right2.indexOf("SOFT")>=0) && (right2.indexOf("2")>=0)) return -22;
				if ((right1.indexOf("SOFT")>=0) && (right1.indexOf("2")>=0)) return -22;
				if ((right3.indexOf("SOFT")>=0) && (right3.indexOf("2")>=0)) return  22;
				if ((right2.indexOf("SOFT")>=0) && (right2.indexOf("RIGHT")>=0)) return -21;
				if ((right1.indexOf("SOFT")>=0) && (right1.indexOf("RIGHT")>=0)) return  22;
				if ((right3.indexOf("SOFT")>=0) && (right3.indexOf("RIGHT")>=0)) return -22;
				return 0;
			} else if (platform.equals("nokia")) {
				// On Nokia default right softkey is -7
				return -7;
			} else if (platform.equals("samsung")) {
				return -7;
			} else if (platform.equals("siemens")) {
				String temp = canvas.getKeyName(-4).toUpperCase();
				if (temp.indexOf("SOFT") >= 0) {
					if (temp.indexOf("4") >= 0) {
						return -4;
					}
					if (temp.indexOf("RIGHT") >= 0) {
						return -4;
					}
				}
			} else if (platform.equals("SE")) {
				return -7;
			} else if (platform.equals("NA")) {
				for (int gameCode = -125; gameCode <= 125; gameCode++) {
					if (gameCode == 0)
						gameCode++; //There should be no keyname for code 0
					String temp = canvas.getKeyName(gameCode).toUpperCase();
					if (temp.indexOf("SOFT") >= 0) {
						if (temp.indexOf("2") >= 0) {
							return (gameCode);
						}
						if (temp.indexOf("4") >= 0) {
							return (gameCode);
						}
						if (temp.indexOf("RIGHT") >= 0) {
							return (gameCode);
						}
					}
				}
			}
		} catch (Throwable t) {
		}
		return 0;
	}

	/** Middle Soft Key code on this device.
	 */
	
    private int middleSoftKeyCode;
    
    private int findMiddleSoftKeyCode() {
		try {
			if (platform.equals("motorola")) {
				if (canvas.getKeyName(-23).toUpperCase().indexOf("SOFT") >= 0) {
					return -23;
				}
				return 0;
			} else if (platform.equals("nokia")) {
				// On Nokia default middle softkey is -5
				if (canvas.getKeyName(-5).toUpperCase().indexOf("SOFT") >= 0) {
					return -5;
				}
				return 0;
			} else if (platform.equals("samsung")) {
				return 0;
			} else if (platform.equals("siemens")) {
				return 0;
			} else if (platform.equals("SE")) {
				return -10;
			}
		} catch (Throwable t) {
		}
		return 0;
	}


	/** Clear Key code on this device.
	 * Returns -8 when the key name cannot be read.
	 */
	
     private int clearKeyCode;

     private int findClearKeyCode() {
		try {
			if (platform.equals("motorola")) {
				return 0;
			} else if (platform.equals("nokia")) {
				if (canvas.getKeyName(-8).toUpperCase().indexOf("CLEAR") >= 0) {
					return -8;
				}
				return -8;
			} else if (platform.equals("samsung")) {
				if (canvas.getKeyName(-8).toUpperCase().indexOf("CLEAR") >= 0) {
					return -8;
				}
				return 0;
			} else if (platform.equals("siemens")) {
				return 0;
			} else if (platform.equals("SE")) {
				if (canvas.getKeyName(-8).toUpperCase().indexOf("CLEAR") >= 0) {
					return -8;
				}
				if (canvas.getKeyName(-8).toUpperCase().indexOf("C") >= 0) {
					return -8;
				}
				return -8;
			}
		} catch (Throwable t) {
			return -8;
		}
		return 0;
	}


     /** Menu Key code on this device.
 	 */
     
	private int menuKeyCode;

	private int findMenuKeyCode() {
		try {
			if (platform.equals("motorola")) {
				return 0;
			} else if (platform.equals("nokia")) {
				return 0;
			} else if (platform.equals("samsung")) {
				return 0;
			} else if (platform.equals("siemens")) {
				return 0;
			} else if (platform.equals("SE")) {
				return -11;
			}
		} catch (Throwable t) {
		}
		return 0;
	}


	/** convert a phone specific key code into the keycode
	 * used by the game.
	 * Digits map to themselves, star and pound are swapped,
	 * soft, clear and menu keys and game actions are mapped
	 * to the game's negative key codes.
	 * @param keyCode
	 * @return normalized keycode
	 */
    public final int normalizeKeyCode(final int keyCode) {
		
		// digits do not have to be normalized.
		switch (keyCode) {
		case Canvas.KEY_POUND:
			return Canvas.KEY_STAR;
		case Canvas.KEY_STAR:
			return Canvas.KEY_POUND;
		case Canvas.KEY_NUM0:
			return Canvas.KEY_NUM0;
		case Canvas.KEY_NUM1:
			return Canvas.KEY_NUM1;
		case Canvas.KEY_NUM2:
			return Canvas.KEY_NUM2;
		case Canvas.KEY_NUM3:
			return Canvas.KEY_NUM3;
		case Canvas.KEY_NUM4:
			return Canvas.KEY_NUM4;
		case Canvas.KEY_NUM5:
			return Canvas.KEY_NUM5;
		case Canvas.KEY_NUM6:
			return Canvas.KEY_NUM6;
		case Canvas.KEY_NUM7:
			return Canvas.KEY_NUM7;
		case Canvas.KEY_NUM8:
			return Canvas.KEY_NUM8;
		case Canvas.KEY_NUM9:
			return Canvas.KEY_NUM9;
		}

		if (keyCode == leftSoftKeyCode) {
			return -6; // left soft key
		}
		else if (keyCode == rightSoftKeyCode) {
			return -7; // right soft key
			}
		else if (keyCode == clearKeyCode)
			return -204; // clear
		else if (keyCode == menuKeyCode) {
			return -7; // right soft key
			}
		else if (keyCode == middleSoftKeyCode)
			return -5; // select
        else if (keyCode == -50)
            return -207; // pause

		// check for game actions

		final int gameAction;

		try {
			gameAction = canvas.getGameAction(keyCode);
		}
		catch (IllegalArgumentException iae) {
			//this keyCode is not repeatable for creating a valid gameAction
			return keyCode;
		}

		if (gameAction == Canvas.UP) {
			return -1;
		}

		if (gameAction == Canvas.LEFT) {
			return -3;
		}

		if (gameAction == Canvas.RIGHT) {
			return -4;
		}

		if (gameAction == Canvas.DOWN) {
			return -2;
		}

		if (gameAction == Canvas.FIRE) {
			return -5;
			}

		
		return keyCode;
	}

	private Canvas canvas;
	private static DeviceKeys instance = null;

    public static DeviceKeys getInstance(Canvas cv){ 
		instance = null;
		return (instance = new DeviceKeys(cv));
	}
}
