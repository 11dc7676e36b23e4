package events;

/**
 * Posted when the remote config or the city data changed, so listeners re-read their settings.
 */
public class ConfigChangedEvent {
}
