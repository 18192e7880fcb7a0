/*
 * Holds one eagerly created instance whose public mqttManager field all callers share.
 */
package galvabex.com.maxsmarthome;

public class Singleton {

    private static Singleton single = new Singleton();
    private Singleton(){}

    public static Singleton getInstance (){
        return single;
    }

    public MQTTManager mqttManager = null ;

};
