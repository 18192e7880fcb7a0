package galvabex.com.maxsmarthome;

/**
 * Holds one app-wide MQTTManager reference that callers share.
 */
public class Singleton {

    private static Singleton single = new Singleton();
    /**
     * This is a void method, not a constructor, so new Singleton() is still allowed elsewhere.
     */
    private  void Singleton(){}

    public static Singleton getInstance (){
        return single;
    }

    public MQTTManager mqttManager = null ;

};
