package com.tordeno.dev.fruitblitzfree;

import com.tordeno.dev.raz0r.Raz0rActivity;

/** The launcher: the game's activity, with the engine library it loads */
public class GameActivity extends Raz0rActivity
{
    public GameActivity()
    {
        libraryName = "game";
    }
}
