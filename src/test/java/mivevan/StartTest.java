package mivevan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoThenEnableSoundPromptThenTitleThenMenu() {
        for (int answer : new int[] {-5, -7}) {
            GameCanvas canvas = Emulator.freshStart();
            assertEquals(0, canvas.state);
            Emulator.waitFor(() -> canvas.state == 1);
            Emulator.onEventThread(() -> assertEquals("Enable Sound", canvas.messageBox.currentText));
            Emulator.key(answer);
            assertEquals(2, canvas.state);
            assertEquals(answer == -5, canvas.midlet.soundOn);
            // with sound on the title asks for the menu music; there is no sound device here, and the game goes on
            Emulator.waitFor(() -> canvas.state == 3);
            assertEquals(answer == -5 ? "Sound Off" : "Sound On", canvas.menuController.labels[3]);
        }
    }
}
