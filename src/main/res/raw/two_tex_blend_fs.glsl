// Fades from u_Tex1 to u_Tex2 as transitionFactor goes from 0 to 1.
precision mediump float;
uniform sampler2D u_Tex1;
uniform sampler2D u_Tex2;
uniform float transitionFactor;
varying vec2 v_TexCoord;

void main() {
    gl_FragColor = mix(texture2D(u_Tex1, v_TexCoord), texture2D(u_Tex2, v_TexCoord),
            transitionFactor);
}
