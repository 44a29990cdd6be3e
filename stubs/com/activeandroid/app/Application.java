// Stand-in for ActiveAndroid's Application base class (see com.activeandroid.ActiveAndroid).
package com.activeandroid.app;

public class Application extends android.app.Application {
}
