package ru.eldeto.app.ui.screens
import androidx.compose.runtime.Composable
@Composable fun BookScreen(slug: String, onRead: (Int, Int) -> Unit, onAuthor: (Int) -> Unit, onBuy: (Int) -> Unit, onWebPageRequest: (String, String) -> Unit, onLogin: () -> Unit, onBack: () -> Unit) {}
@Composable fun ReaderScreen(bookId: Int, startIdx: Int, onBack: () -> Unit, onLogin: () -> Unit, onOpenInShop: (Int) -> Unit) {}
@Composable fun AuthorScreen(authorId: Int, onBookClick: (String) -> Unit, onWebPageRequest: (String, String) -> Unit, onLogin: () -> Unit, onBack: () -> Unit) {}
@Composable fun FeedScreen(onBookClick: (String) -> Unit, onRoomClick: (Int) -> Unit, onOpenBooks: () -> Unit) {}
@Composable fun RoomScreen(id: Int, onBack: () -> Unit) {}
