/*
 * Callback contract the login canvas uses for display access, language, submissions, navigation
 * and network selection.
 */
import javax.microedition.lcdui.Display;

interface BBLoginHost {

    Display bbDisplay();

    String bbLanguage();

    void bbSubmitUsername(String username);

    void bbChooseMethod(String method);

    void bbSubmitCredential(String method, String credential);

    void bbBack(int stage);

    void bbExit();

    String bbNetworkLabel();

    boolean bbHasNetworkChoice();

    void bbCycleNetwork();
}
