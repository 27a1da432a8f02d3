package text;

import A.B_2;

public abstract class TextBase extends B_2 {
}
