/*
 * Holds the fixed English texts shown in the message box, found only by array index: two yes-or-no
 * prompts, an about text, and two help texts that differ only in their control instructions, one
 * for keys and one for on-screen buttons.
 */
package mivevan;

/**
 * Each '\r' is a hard line break for MessageBox.setText, and a doubled '\r\r' leaves one empty
 * line between paragraphs; everything else wraps at spaces.
 */
public final class Messages {

    // Prompt, about and help texts shown by the game
    public static final String[] messages = {
        "Do You want to Enable Sound?",                // Message 0
        "Do you really want to exit?",                 // Message 1
        "Developed By:\r" +                            // Message 2
            "Example Games Studio, Sample City\r" +
            "Application Name:\r" +
            "Crazy Biker\r" + 
			"Version No.: 1.0",
        "Carzy Biker is one of the best bike racing game. Race and have fun with many exciting levels. " +  // Message 3
            "It has many Amazing and Crazy tracks where you can enjoy fast moto racing. " +
            " It has Realistic and eye-catching graphics which provides you with the best motorcycle game experience. " +
            "Your goal in the game is to successfully complete several levels, consisting of challenging and dangerous road. " +
            "Prove that you are the best bike racer.\r" +
            "\r" +
            "Press Key Left or Num Key 4 to Move Bike in reverse Direction.\r\r" +
            "Press Key Right or Num Key 6 to Move Bike in Forward Direction.\r\r" +
            "Press Key Up or Num Key 2 to lift Bike from front.",
        "Carzy Biker is one of the best bike racing game. Race and have fun with many exciting levels. " +  // Message 4 
            "It has many Amazing and Crazy tracks where you can enjoy fast moto racing. " +
            " It has Realistic and eye-catching graphics which provides you with the best motorcycle game experience. " +
            "Your goal in the game is to successfully complete several levels, consisting of challenging and dangerous road. " +
            "Prove that you are the best bike racer.\r" +
            "\r" +
            "Tap on onscreen Up button to Lift bike from front. \r\r" +
            "Tap on onscreen Left / Right button to Move Bike in reverse Direction and Forward Direction respectively."
    };
}
