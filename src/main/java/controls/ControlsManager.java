package controls;

/** The course player's name for the control bars: start shows them, stop hides them. */
public class ControlsManager extends ControlBarController {

    public void start() {
        show();
    }

    public void stop() {
        hide();
    }
}
