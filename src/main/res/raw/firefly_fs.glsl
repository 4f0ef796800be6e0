// A glow: the mask (red channel) times u_Color, which comes premultiplied by its alpha.
precision mediump float;
uniform sampler2D u_Tex1;
uniform vec4 u_Color;
varying vec2 v_TexCoord;

void main() {
    gl_FragColor = u_Color * texture2D(u_Tex1, v_TexCoord).r;
}
