// Colour from u_Tex1, alpha mask (red channel) from u_Tex2; premultiplied output.
precision mediump float;
uniform sampler2D u_Tex1;
uniform sampler2D u_Tex2;
varying vec4 v_Color;
varying vec2 v_TexCoord;

void main() {
    float alpha = texture2D(u_Tex2, v_TexCoord).r * v_Color.a;
    gl_FragColor = vec4(texture2D(u_Tex1, v_TexCoord).rgb * alpha, alpha);
}
