package mivevan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoThenEnableSoundPrompt() {
        GameCanvas canvas = Emulator.canvas();
        Emulator.waitFor(() -> canvas.state == 1);
        assertEquals("Enable Sound", canvas.messageBox.currentText);
    }
}
