// the running race's data; GameScreen clears it after the race
final class RaceData {
    static TrackData trackData;
    static Course sceneData;
}
