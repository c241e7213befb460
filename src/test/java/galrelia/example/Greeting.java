/*
 * Supplies the greeting text that Greeter receives by name and ends with "!".
 */
package galrelia.example;

@Managed(name = "greeting", aliases = {"hello", "salutation"})
public class Greeting {
    public String text(String who) {
        return "Hello, " + who;
    }
}
