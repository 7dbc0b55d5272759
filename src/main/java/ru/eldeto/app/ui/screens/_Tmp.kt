package ru.eldeto.app.ui.screens
import androidx.compose.runtime.Composable
@Composable fun FeedScreen(onBookClick: (String) -> Unit, onRoomClick: (Int) -> Unit, onOpenBooks: () -> Unit) {}
@Composable fun RoomScreen(id: Int, onBack: () -> Unit) {}
