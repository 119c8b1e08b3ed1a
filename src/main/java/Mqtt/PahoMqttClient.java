package Mqtt;

/**
 * The app's MQTT client (over Paho's org.eclipse.paho.client.mqttv3, broker URI from
 * Api.getMqttUrlPath()). The code only declares a field of this type and calls nothing on it yet,
 * so it has no members.
 */
public class PahoMqttClient {
}
