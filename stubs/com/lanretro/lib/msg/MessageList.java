// Stand-in for the maker's module framework, which no registry serves (see README).
package com.lanretro.lib.msg;

import java.util.ArrayList;

public class MessageList extends ArrayList<Message> {
}
