package ru.eldeto.app.ui.screens
