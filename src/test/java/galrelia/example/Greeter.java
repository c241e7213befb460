package galrelia.example;

/**
 * Registered as "greeter"; its greeting is autowired by name.
 */
@Managed
public class Greeter {
    private Greeting greeting;

    public void setGreeting(Greeting greeting) {
        this.greeting = greeting;
    }

    public String greet(String who) {
        return this.greeting.text(who) + "!";
    }

    /**
     * Registered as "greeter.Polite".
     */
    @Managed(aliases = "polite")
    public static class Polite {
    }
}
