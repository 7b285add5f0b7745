// an opponent from the store; nothing sets GameScreen.store yet
final class StoreOpponent {
}
