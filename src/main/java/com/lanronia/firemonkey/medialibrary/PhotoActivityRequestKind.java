package com.lanronia.firemonkey.medialibrary;

/** Describes the type of photo request. */
public enum PhotoActivityRequestKind {
  /** Gallery picker or other system intent */
  PICK,

  /** Photo taking functionality */
  TAKE
}
