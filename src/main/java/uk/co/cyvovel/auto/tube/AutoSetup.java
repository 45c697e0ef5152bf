package uk.co.cyvovel.auto.tube;

/** The car-setup entry of "Add your music". */
public final class AutoSetup {
    public enum Action { REQUEST_OWN_PERMISSION, OPEN_AUTO_SETUP, AUTO_MISSING }

    private AutoSetup() {}

    public static String label(boolean tubeApp) {
        return tubeApp ? "Use your music in the car" : "Allow phone music in Android Auto";
    }

    /**
     * The car app asks for its own media permission. Tube opens the car app when it is installed,
     * and otherwise explains that it is missing.
     */
    public static Action action(boolean tubeApp, boolean autoInstalled) {
        if (!tubeApp) return Action.REQUEST_OWN_PERMISSION;
        return autoInstalled ? Action.OPEN_AUTO_SETUP : Action.AUTO_MISSING;
    }
}
